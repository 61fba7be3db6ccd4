package com.selretec.job.states;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selretec.job.IJob;
import com.selretec.job.JobActionHelper;
import com.selretec.job.domain.ProductInfoExtensions;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;

/**
 * JobStateDriver provides threads for running state specific actions for a Job .
 */
public class JobStateDriver {
    

    /**
     * log and job are set only by setJob, which must be called before startRunLoop because
     * runOneAction logs through log.
     */
    private Log log;

    private IJob job;

    /**
     * The overlay is set to Nominal in setJob and reset to Nominal each time a new state is
     * entered.
     */
    private JobStateBase overlayFaultState;

    private JobStateRunner currentRunner;

    private JobActionHelper jobActionHelper;

    public JobStateRunner getCurrentRunner() {
        return currentRunner;
    }

    /**
     * List of job level low level states
     */
    private ArrayOfExtendedLowLevelState jobLevelExtendedlowLevelStates = new ArrayOfExtendedLowLevelState();


    /**
     * Copy-on-write iterators read a snapshot. Removing or adding while iterating the product-info
     * list therefore does not throw, and readers on other threads see a consistent list.
     */
    private List<ExtendedLowLevelState> productInfoLowLevelStates = new CopyOnWriteArrayList<ExtendedLowLevelState>();

    public List<ExtendedLowLevelState> getProductInfoLowLevelStates() {
        return productInfoLowLevelStates;
    }

    public ArrayOfExtendedLowLevelState getJobLevelExtendedlowLevelStates() {
        return jobLevelExtendedlowLevelStates;
    }

    /**
     * Background service executor for sequential execution models of state machine.
     */
    private ScheduledExecutorService background = Executors.newScheduledThreadPool(1);

    /**
     * Queue of pending state runners.
     */
    protected BlockingDeque<JobStateRunner> actionQueue = new LinkedBlockingDeque<JobStateRunner>();

    /**
     * Scheduled task that repeatedly runs runOneAction until cancelled.
     */
    private Future<?> task;


    /**
     * Enqueue one state transition.
     * @param state state
     * @return future task
     */
    public Future<?> enqueueStateTransition(JobStateBase state) {
        return enqueueStateTransition(state, true);
    }


    /**
     * Puts state transition with option to check valid transitions on queue atomically.
     * @param state                     state to enqueue.
     * @param subjectToTransitionCheck  transition check is required or not
     * @return the result of the operation represented by this future
     */
    public Future<?> enqueueStateTransition(JobStateBase state, boolean subjectToTransitionCheck) {
        JobStateRunner runner = buildRunner(state, subjectToTransitionCheck);
        try {
            // put on this unbounded deque does not wait for space. An interrupt is rethrown
            // unchecked, and then nothing is queued.
            actionQueue.put(runner);
        } catch (InterruptedException e) {

            throw new RuntimeException(e);
        }
        return runner.getTask();
    }

    /**
     * Create a run for the state.
     * @param state                    state which needs to be executed
     * @param subjectToTransitionCheck check for allowed transitions or not
     * @return JobStateRunner
     */
    public JobStateRunner buildRunner(JobStateBase state, boolean subjectToTransitionCheck) {
        return new JobStateRunner(state, subjectToTransitionCheck);
    }


    /**
     * Take next state pending on the queue and handle according to state machine logic specific to this state.
     */
    public void runOneAction() {
        try {

            if (currentRunner != null) {
                log.info("Waiting for new state while in state: " + currentRunner.getState().getSimpleName());
            }

            // take blocks the loop thread until a runner arrives. An interrupt while waiting, as
            // from stopRunLoop, raises InterruptedException. The catch below ends the round
            // without faulting the current state.
            JobStateRunner nextRunner=actionQueue.take();
            //it's time for next round
            if (!nextRunner.validateTransitionFrom(currentRunner)) {
                String logMessage = "Disallowing state transition to: " + nextRunner.getState().getSimpleName();
                log.warn(logMessage);

                if (currentRunner != null) {

                	jobActionHelper.updateActionInFaultedState(job, currentRunner.getState().getSimpleName(), logMessage);
                }
                else{

                	jobActionHelper.updateActionInFaultedState(job, null, logMessage);
                }
                // Returning just ends this round; the scheduler calls runOneAction again.
                return;
            }
            if (currentRunner != null) {
                log.info("Leaving job state: " + currentRunner.getState().getSimpleName());

                JobStateBase currentState = currentRunner.getState();
                if (currentState.isUserAction()) {

                    // Completion is reported only when leaving a user-action state for a state
                    // with no next transition, that is, on entering the last state of the chain.
                    if (nextRunnerIsLastUserActionState(nextRunner)) {

                    	jobActionHelper.updateActionInCompletedState(job);
                    }
                }
            }
            log.info("Entering job state: " + nextRunner.getState().getSimpleName());
            
            // currentRunner changes before call(). Status queries and low-level updates made
            // during the state's work then target the new state, and a failure in call() is
            // charged to it.
            currentRunner = nextRunner;
            // Reset the overlay fault state to nominal.
            setOverlayFaultState(new Nominal(job));
            //  At this point, we can report on the job state as its currentRunner is not null:  getCurrentState()
            //  is not null either.

            JobStateBase internalTransition = currentRunner.call();
            // A state's own successor goes to the front of the queue with the transition check
            // off. It therefore runs before any request already waiting.
            if (internalTransition != null) {
                JobStateRunner internalTransRunner = buildRunner(internalTransition, false);
                actionQueue.putFirst(internalTransRunner);
            }

        } catch (InterruptedException e) {
            // The run loop was stopped; end this round without faulting the state.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            log.warn("Unexpected exception during state processing.", t);
            if (currentRunner != null) {
                currentRunner.getState().setInError(true);

                jobActionHelper.updateActionInFaultedState(job, currentRunner.getState().getSimpleName(), t.getMessage());
                // check for fault state.
                JobStateBase failToState = currentRunner.getState().getFailToState();
                // The fail state copies the status's current extended low-level entries,
                // deduplicated by id, while job health is set to ERROR. It is queued at the front
                // with the transition check on, so its isTransitionAllowed can still reject it.
                if (null != failToState) {
                    // update job status with error status.
                    job.getJobInfo().getStatus().setHealth(Health.ERROR);
                    // append extended low-level states from job status.
                    for(ExtendedLowLevelState ell: job.getJobInfo().getStatus().getExtendedLowLevelStates().getExtendedLowLevelState()) {
                        failToState.appendExtendedLowLevelState(ell);
                    }

                    JobStateRunner nextRunner=buildRunner(failToState,true);
                    // A failure to queue the fail state is only logged, and the job stays in the
                    // failed state.
                    updateActionQueue(nextRunner);
                }


            } else {

            	// With no current state, the fault is reported without a state name.
            	jobActionHelper.updateActionInFaultedState(job, null, t.getMessage());
            }
        }
    }

    /**
     * Add extended low level states from job status to state.
     * @param jobStatus job status
     * @param state     job's current state
     */
    public void addErrorExtendedLowLevelStatesFromJobStatus(JobStatus jobStatus, JobStateBase state) {
        for(ExtendedLowLevelState ell: jobStatus.getExtendedLowLevelStates().getExtendedLowLevelState()) {
            state.appendExtendedLowLevelState(ell);
        }
    }

    /**
     * Put runner in front of queue if it is valid.
     * @param nextRunner runner to set at front of the queue
     */
    public void updateActionQueue(JobStateRunner nextRunner) {
        try {
            actionQueue.putFirst(nextRunner);
        } catch (Exception e) {
            log.info("Error in setting the next runner");
        }
    }

    /**
     * Checks whether the next runner's state has no further state transition.
     * @param nextRunner runner to check
     * @return true if the next runner's state is the last one of the user action
     */
    public boolean nextRunnerIsLastUserActionState(JobStateRunner nextRunner) {
        //  if the next state transition is null
        return (null == nextRunner.getState().getNextStateTransition());
    }


    public void setJobActionHelper(JobActionHelper jobActionHelper) {
        this.jobActionHelper = jobActionHelper;
    }

    public JobActionHelper getJobActionHelper() {
        return jobActionHelper;
    }

    /**
     * creates new task to execute runOneAction logic.
     * <p/>
     * starting result is no currentRunner and an empty queue.
     */
    public void startRunLoop() {
        // startRunLoop always installs a new JobActionHelper, replacing any helper given to
        // setJobActionHelper earlier.
        jobActionHelper = new JobActionHelper();

        // Actions run one at a time on a single background thread.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                runOneAction();
            }
        };

        // With a 1 ns fixed delay, the next round starts right after the previous one returns, so
        // runOneAction loops continuously. The pool has one thread, so rounds never overlap. A
        // round that threw would stop all later rounds, which is why runOneAction catches
        // Throwable.
        task = background.scheduleWithFixedDelay(run, 0L, 1L, TimeUnit.NANOSECONDS);
    }

    /**
     * Attempts to cancel execution of {@code runOneAction}.
     */
    public void stopRunLoop() {
        if (this.task != null) {
            // cancel(true) interrupts the loop thread, which is usually blocked in take.
            this.task.cancel(true);
        }

    }

    /**
     * @return If in error or not
     */
    public boolean isInError() {
        // This requires that a state has been entered; before the first state currentRunner is
        // null.
        return currentRunner.getState().isInError();
    }

    Future<?> getTask() {
        return task;
    }

    /**
     *
     * @param task task to associate.
     */
    public void setTask(Future<?> task) {
        this.task = task;
    }


    /**
     * Nominal query to return the state of JobStateDriver exposing the status of the Job.
     *
     * @return Job State
     */
    public Class<? extends JobStateBase> getStateClass()
    {
        // The result stays null until the first state has been entered.
        Class<? extends JobStateBase> result = null;
        if (null != currentRunner) {
            result = currentRunner.getState().getClass();
        }
        return result;
    }


    /**
     *
     * @return      TRUE if the state machine driver is in a state where JobOperation.STOP is valid
     */
    public boolean isTransitionPossibleToStoppedState() {
        boolean result = false;
        if (null != currentRunner) {
            JobStateBase state = currentRunner.getState();
            result = state.canStop();
        }
        return result;
    }

    /**
     * @return the job
     */
    public IJob getJob() {
        return job;
    }

    /**
     * @param job the job to set
     */
    public void setJob(IJob job) {
        this.job = job;
        this.log = job.getJobLog();
        overlayFaultState = new Nominal(job);
    }

    /**
     * Update job status of caller provide job status instance
     * - State specific data and information.
     * - Driver specific data  and information.
     * - Job specific data  and information.
     * @param givenJobStatus Job status
     */
    public void updateGivenJobStatus(JobStatus givenJobStatus) {

        JobStateRunner runner = getCurrentRunner();
        if (runner != null) {
            JobStateBase state = runner.getState();
            if (state != null) {
                //Put Current job state health and state data into job status.
                state.injectStateHealthIntoJobStatus(givenJobStatus);

                //  update job Status with any extended lowLevel Information.
                overlayFaultState.injectIntoJobStatus(givenJobStatus);
                // check extendedLowLevel Information is not null
                if (givenJobStatus.getExtendedLowLevelStates() == null) {
                    ArrayOfExtendedLowLevelState arrayOfLowLevelState = new ArrayOfExtendedLowLevelState();
                    givenJobStatus.setExtendedLowLevelStates(arrayOfLowLevelState);
                }

                // This runs after the overlay's injection. The base injectIntoJobStatus resets the
                // allowed actions and the extended list, so with base behavior the state's values
                // replace the overlay's.
                state.injectIntoJobStatus(givenJobStatus);
                givenJobStatus.setIsInError(currentRunner.getState().isInError());

            }

        }
    }

    /**
     * Sets job state error and define it in relationship to the system (not state specific errors)
     * @param overlayErrorState error state overlay
     */
    public void setOverlayFaultState(JobStateBase overlayErrorState) {
        this.overlayFaultState = overlayErrorState;
    }

    public JobStateBase getOverlayFaultState() {
        return overlayFaultState;
    }

    /**
     * Append job state specific low level state to current job state.
     * @param jobELL extended low level state to append.
     */
    public void appendExtendedLowLevelState(ExtendedLowLevelState jobELL) {
        JobStateRunner runner = getCurrentRunner();
        if (runner != null) {
            JobStateBase state = runner.getState();
            if (state != null) {

                currentRunner.getState().appendExtendedLowLevelState(jobELL);
            }

        }
    }

    /**
     * Gets all low level state names based on state collected by job state.
     * @return low level state of job state.
     */
    public List<String> getAllStateBasedLowLevelStates(){
        JobStateRunner runner = getCurrentRunner();
        if (runner != null) {
            JobStateBase state = runner.getState();
            if (state != null) {
                return currentRunner.getState().getAllLowLevelStates();
            }
        }
        return Lists.newArrayList();
    }

    /**
     * Append job state specific low level state to current job state.
     * @param jobELL extended low level state to append.
     */
    public void appendExtendedLowLevelState(String jobELL) {
        JobStateRunner runner = getCurrentRunner();
        if (runner != null) {
            JobStateBase state = runner.getState();
            if (state != null) {

                currentRunner.getState().appendExtendedLowLevelState(jobELL);
            }

        }
    }

    /**
     * Remove job state specific low level state to current job state.
     * @param extendedStateName extended low level state to remove.
     */
    public void removeExtendedLowLevelState(String extendedStateName) {
        JobStateRunner runner = getCurrentRunner();
        if (runner != null) {
            JobStateBase state = runner.getState();
            if (state != null) {

                currentRunner.getState().removeExtendedLowLevelState(extendedStateName);
            }

        }
    }

    /**
     * <p>Copies out the list of {@link ExtendedLowLevelState} objects corresponding to the state of this job state.</p>
     *
     * @return A  {@link List} object of {@link ExtendedLowLevelState} objects for the state.
     */
    public List<ExtendedLowLevelState> getLowLevelCorrespondingToState() {
        JobStateRunner runner = getCurrentRunner();
        if (runner != null) {
            JobStateBase state = runner.getState();
            if (state != null) {

                return currentRunner.getState().getLowLevelStates().getExtendedLowLevelState();
            }

        }
        return Lists.newArrayList();

    }

    /**
     * Updates extended low level state with given string value
     * @param eLL    value to update
     * @param health health to update for low level state
     */
    public void updateExtendedLowLevelStateHealth(String eLL, Health health) {
        JobStateRunner runner = getCurrentRunner();
        if (runner != null) {
            JobStateBase state = runner.getState();
            if (state != null) {

                currentRunner.getState().updateExtendedLowLevelStateHealth(eLL, health);
            }
        }
    }

    /**
     * Add job level extended low level state at job level.
     * @param jobELL job extended low level state to append.
     */
    public void addJobLevelExtendedLowLevelState(ExtendedLowLevelState jobELL) {
        // Job-level entries are deduplicated by message id. A later entry with the same id is
        // ignored.
        if (!extendedLowLevelStateAlreadyAdded(jobELL.getMessageId()))
            jobLevelExtendedlowLevelStates.getExtendedLowLevelState().add(jobELL);
    }

    /**
     * Check if a specific extended low level state has already been added.
     * @param extendedLowLevelMessage extended low level state message
     * @return true if already added else false.
     */
    public boolean extendedLowLevelStateAlreadyAdded(String extendedLowLevelMessage) {
        for (ExtendedLowLevelState extendedLowLevelState : jobLevelExtendedlowLevelStates.getExtendedLowLevelState()) {
            if (extendedLowLevelState.getMessageId().equals(extendedLowLevelMessage)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Remove job level extended low level state at job level using String value.
     * @param extendedLowLevelStateName extended low level state to remove.
     */
    public void removeJobLevelExtendedLowLevelState(final String extendedLowLevelStateName) {

        // This removes every job-level entry with the id, unlike the state-level remove, which
        // stops at the first.
        Iterables.removeIf
                (
                        jobLevelExtendedlowLevelStates.getExtendedLowLevelState(),
                        new Predicate<ExtendedLowLevelState>() {
                            @Override
                            public boolean apply(ExtendedLowLevelState input) {
                                if (input.getMessageId().equals(extendedLowLevelStateName)) {
                                    return true;
                                }

                                return false;
                            }
                        }
                );

    }

    /**
     * Remove product info extended low level state at job level using String value .
     * @param extendedLowLevelStateName extended low level state to remove
     */
    public void removeProductExtendedLowLevelState(String extendedLowLevelStateName, ProductInfoExtensions.Machine machineName) {


        Iterator<ExtendedLowLevelState> iter = productInfoLowLevelStates.iterator();
        while (iter.hasNext()) {
            ExtendedLowLevelState extendedLowLevelState = iter.next();
            List<String> messageParameter = extendedLowLevelState.getMessageIdFormatParameters().getString();
            // An entry matches only if it has the same message id and the machine name appears
            // among its format parameters. The same id for another machine is kept, and only the
            // first match is removed.
            if (extendedLowLevelState.getMessageId().equals(extendedLowLevelStateName) && (messageParameter.contains(machineName.toString()))) {
                productInfoLowLevelStates.remove(extendedLowLevelState);
                break;
            }
        }

    }

    /**
     * Add product info extended low level state at job level
     * @param jobELL extended low level state to add.
     */
    public void addProductExtendedLowLevelState(ExtendedLowLevelState jobELL, ProductInfoExtensions.Machine machineName) {

        if(productInfoLowLevelStates.isEmpty())
            productInfoLowLevelStates.add(jobELL);

        Iterator<ExtendedLowLevelState> iter = productInfoLowLevelStates.iterator();
        while (iter.hasNext()) {
            ExtendedLowLevelState extendedLowLevelState = iter.next();
            List<String> messageParameter = extendedLowLevelState.getMessageIdFormatParameters().getString();
            // The uniqueness key is the message id together with the machine name. A match returns
            // without adding.
            if (extendedLowLevelState.getMessageId().equals(jobELL.getMessageId()) && (messageParameter.contains(machineName.toString())))
                return;
        }
        productInfoLowLevelStates.add(jobELL);


    }


}
