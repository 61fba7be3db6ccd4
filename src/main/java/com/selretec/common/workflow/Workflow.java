/*
 * Base class whose subclasses supply doWork, cleanUp and copyExtendedState; the workflow system
 * calls run once on a worker thread, while other threads call getStatus, takeArtifact and cancel.
 * Stage, cancellation, error message and worker thread are guarded by the instance lock, and the
 * artifact queue is thread-safe on its own, so doWork waits in publishArtifact only while the
 * queue is full.
 */
package com.selretec.common.workflow;

import com.selretec.utils.logging.LoggingManager;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

/**
 * A piece of work that a WorkflowSystem runs on its own thread. The work publishes artifacts for a
 * consumer to take one at a time; at most a few wait at once, so the work pauses until the
 * consumer catches up. A cancel interrupts the work. Afterwards the clean-up runs, whatever the
 * work's outcome.
 */
public abstract class Workflow {

    private static Log log = LoggingManager.getStaticLogger(Workflow.class);

    public static class StateMachineEnums {

        public enum Cancellation {
            NOT_CANCELLED, HAS_BEEN_CANCELLED
        }

        public enum Health {
            OK, ERROR
        }

        public enum ExecutionStage {
            WAITING, DOING_WORK, CLEANUP_WORK, DONE
        }
    }

    private final UUID id = UUID.randomUUID();
    /**
     * Capacity 4: a fifth publish waits until the consumer takes one.
     */
    private final BlockingQueue<Object> artifacts = new ArrayBlockingQueue<Object>(4);
    /**
     * Can be set at any time, even before run starts; run reads it to skip doWork entirely.
     */
    private boolean cancelRequested;
    /**
     * Non-null only while doWork may run, so cancel can interrupt that phase but never the
     * clean-up.
     */
    private Thread worker;
    private StateMachineEnums.Cancellation cancellation = StateMachineEnums.Cancellation.NOT_CANCELLED;
    private StateMachineEnums.ExecutionStage executionStage = StateMachineEnums.ExecutionStage.WAITING;
    private String errorMessage;

    public UUID getId() {
        return id;
    }

    protected abstract void doWork() throws Exception;

    protected abstract void cleanUp();

    /**
     * A copy of the work's own progress, taken while holding this object's lock.
     */
    protected abstract Object copyExtendedState();

    /**
     * Waits while four artifacts are queued; an interrupt from cancel ends the wait with
     * InterruptedException, which doWork may let through.
     */
    protected void publishArtifact(Object artifact) throws InterruptedException {
        artifacts.put(artifact);
    }

    /**
     * copyExtendedState runs under this lock, so a subclass that updates its progress under the
     * same lock gives a consistent snapshot; health is ERROR exactly when an error message was
     * recorded.
     */
    synchronized WorkflowStatus getStatus() {
        StateMachineEnums.Health health =
                errorMessage == null ? StateMachineEnums.Health.OK : StateMachineEnums.Health.ERROR;
        return new WorkflowStatus(cancellation, health, executionStage, errorMessage, copyExtendedState());
    }

    /**
     * Not synchronized, so a consumer waiting out the timeout never holds up getStatus or cancel;
     * null when nothing arrives in time.
     */
    Object takeArtifact(long timeoutMillis) throws InterruptedException {
        return artifacts.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    synchronized void cancel() {
        cancelRequested = true;
        // Before run starts there is no worker, and the flag alone makes run skip doWork.
        if (worker != null) {
            worker.interrupt();
        }
    }

    void run() {
        boolean cancelled;
        synchronized (this) {
            // The flag is read and the worker set under one lock, so any cancel is either seen
            // here or finds the worker to interrupt.
            cancelled = cancelRequested;
            worker = Thread.currentThread();
            executionStage = StateMachineEnums.ExecutionStage.DOING_WORK;
        }
        try {
            if (!cancelled) {
                doWork();
            }
        } catch (Exception e) {
            synchronized (this) {
                // An exception after a cancel is treated as the result of the interrupt and
                // recorded as no error.
                if (!cancelRequested) {
                    log.error("Workflow " + id + " failed", e);
                    // Exceptions with no message fall back to toString, so a message is always
                    // recorded and health becomes ERROR.
                    errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                }
            }
        }
        synchronized (this) {
            worker = null;
            executionStage = StateMachineEnums.ExecutionStage.CLEANUP_WORK;
        }
        // Clears any interrupt left by cancel so that blocking calls in cleanUp are not cut short;
        // the worker is already null, so a later cancel cannot interrupt again.
        Thread.interrupted();
        try {
            cleanUp();
        } catch (RuntimeException e) {
            // Only runtime exceptions from the clean-up are caught; they are logged, and the stage
            // still reaches DONE.
            log.warn("Clean-up of workflow " + id + " failed", e);
        }
        synchronized (this) {
            if (cancelRequested) {
                cancellation = StateMachineEnums.Cancellation.HAS_BEEN_CANCELLED;
                // Queued artifacts of a cancelled workflow are discarded.
                artifacts.clear();
            }
            executionStage = StateMachineEnums.ExecutionStage.DONE;
        }
    }
}
