/*
 * Pairs the status that consumeNextArtifact read with the artifact it took right after; both are
 * fixed at construction.
 */
package com.selretec.common.workflow;

/**
 * A workflow's status with the artifact taken from it at the same call, or null when none was
 * waiting.
 */
public class WorkflowStatusAndArtifact {

    private final WorkflowStatus status;
    private final Object artifact;

    /**
     * Package-private, so only this package creates them.
     */
    WorkflowStatusAndArtifact(WorkflowStatus status, Object artifact) {
        this.status = status;
        this.artifact = artifact;
    }

    public WorkflowStatus getStatus() {
        return status;
    }

    public Object getArtifact() {
        return artifact;
    }
}
