/*
 * Constants with no values; each is used by its name.
 */
package com.selretec.common.utils.job;

/**
 * Message ids of the low-level states derived from an engine connection's status.
 */
public enum ConnectionInfoLowLevelStates {
    LowLevelStateTransmissionStopped,
    LowLevelStateTransmissionPaused,
    LowLevelStateTransmissionError,
    LowLevelStateReplicationError,
    LowLevelStateReplicationStopped,
    LowLevelStateOpDropped,
    LowLevelStateOpRetrying,
    LowLevelStateMirrorPaused,
    LowLevelStateMirrorStopped,
    LowLevelStateTargetPaused
}
