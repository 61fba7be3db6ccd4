/*
 * Immutable value built by Workflow.getStatus under the workflow's lock, so its stage,
 * cancellation, health and error message were all read at one moment.
 */
package com.selretec.common.workflow;

/**
 * A snapshot of a workflow's progress, with the workflow's own extended state.
 */
public class WorkflowStatus {

    public final Workflow.StateMachineEnums.Cancellation cancellation;
    public final Workflow.StateMachineEnums.Health health;
    public final Workflow.StateMachineEnums.ExecutionStage executionStage;
    public final String errorMessage;
    /**
     * Typed as Object because each workflow subclass picks its own progress type; it is whatever
     * copyExtendedState returned.
     */
    private final Object extendedState;

    WorkflowStatus(Workflow.StateMachineEnums.Cancellation cancellation, Workflow.StateMachineEnums.Health health,
            Workflow.StateMachineEnums.ExecutionStage executionStage, String errorMessage, Object extendedState) {
        this.cancellation = cancellation;
        this.health = health;
        this.executionStage = executionStage;
        this.errorMessage = errorMessage;
        this.extendedState = extendedState;
    }

    public Object getExtendedStateAsObject() {
        return extendedState;
    }
}
