/*
 * Wraps one job state so it can run as a Callable. call reads the state's follow-on transition,
 * prepares and runs the state, and then completes an internal FutureTask, so code holding
 * getTask() can wait for the state to finish. validateTransitionFrom checks whether this runner's
 * state may follow the current runner's state, unless checking has been switched off for this
 * runner.
 */
package com.selretec.job.states;

import com.google.common.util.concurrent.Callables;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/** Class which completes 'heavy lifting' of job operations.
 *
 * Responsible for running jobs state transitions, setting their handle to the underlying task, verifying whether
 * desired transitions are allowed and exposing encapsulated state.
 */

public class JobStateRunner implements Callable<JobStateBase> {
    private JobStateBase state;
    private boolean subjectToTransitionCheck = true;
    private FutureTask<?> task;

    public JobStateRunner(JobStateBase state, boolean subjectToTransitionCheck) {
        this.state = state;
        this.subjectToTransitionCheck = subjectToTransitionCheck;
        // A task that only returns null; running it serves purely as a completion signal for
        // whoever waits on getTask().
        task = new FutureTask<>(Callables.returning(null)); 
    }

    @Override
    public JobStateBase call() throws Exception {

        // Read before the state runs, so the value returned is the transition the state held when
        // it started.
        JobStateBase internalTransition = state.getNextStateTransition();
        try {
            state.prepareForTransition();
            state.run();
        } finally {
            // Runs in finally so that waiters on getTask() are released even when
            // prepareForTransition or run throws.
            task.run();
        }

        return internalTransition;
    }
    
    public boolean validateTransitionFrom(JobStateRunner currentRunner) {
        if (isSubjectToTransitionCheck() == false)
            return true;

        // A null current runner means there is no earlier state to check against, so the
        // transition is accepted.
        if (currentRunner != null) {
            return this.getState().isTransitionAllowed(currentRunner.getState());
        }
        return true; //first run
    }
    public JobStateBase getState() {
        return state;
    }
    public void setSubjectToTransitionCheck(boolean subjectToTransitionCheck) {
        this.subjectToTransitionCheck = subjectToTransitionCheck;
    }
    public boolean isSubjectToTransitionCheck() {
        return subjectToTransitionCheck;
    }
    Future<?> getTask() {
        return task;
    }
}
