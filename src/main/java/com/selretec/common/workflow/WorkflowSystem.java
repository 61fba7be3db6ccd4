package com.selretec.common.workflow;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Injector;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs submitted workflows in the background, each on its own thread, after injecting their
 * members. A workflow is found again by its id and its class.
 */
@Singleton
public class WorkflowSystem {

    private static final long ARTIFACT_WAIT_MILLIS = 1000;

    private final Injector injector;
    private final ExecutorService executor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("workflow-%d").build());
    private final Map<UUID, Workflow> workflows = new ConcurrentHashMap<UUID, Workflow>();
    private final Map<UUID, Future<?>> runs = new ConcurrentHashMap<UUID, Future<?>>();

    @Inject
    public WorkflowSystem(Injector injector) {
        this.injector = injector;
    }

    public void submit(final Workflow workflow) {
        injector.injectMembers(workflow);
        workflows.put(workflow.getId(), workflow);
        runs.put(workflow.getId(), executor.submit(new Runnable() {
            @Override
            public void run() {
                workflow.run();
            }
        }));
    }

    /**
     * Asks the workflow to stop and waits until its clean-up is over.
     */
    public void cancelWorkflow(UUID id, Class<? extends Workflow> type) throws InterruptedException, ExecutionException {
        find(id, type).cancel();
        runs.get(id).get();
    }

    /**
     * The status as it is now, and the next artifact, waiting for one a little while the work is
     * still running. A status that shows the end may still come with an artifact, and more may be
     * waiting: the artifacts are all out at the first call that hands out none.
     */
    public WorkflowStatusAndArtifact consumeNextArtifact(UUID id, Class<? extends Workflow> type)
            throws InterruptedException, ExecutionException {
        Workflow workflow = find(id, type);
        WorkflowStatus status = workflow.getStatus();
        long wait = status.executionStage == Workflow.StateMachineEnums.ExecutionStage.DONE ? 0 : ARTIFACT_WAIT_MILLIS;
        return new WorkflowStatusAndArtifact(status, workflow.takeArtifact(wait));
    }

    private Workflow find(UUID id, Class<? extends Workflow> type) {
        Workflow workflow = workflows.get(id);
        if (!type.isInstance(workflow)) {
            throw new IllegalArgumentException("No " + type.getSimpleName() + " with id " + id);
        }
        return workflow;
    }
}
