/*
 * Lists the message ids for the steps that build and destroy resources, for engine and service
 * health, for credentials and for monitoring. The constants carry no values, so a constant's name
 * is the whole of its id, and renaming one changes the id users see.
 */
package com.selretec.common.utils.job;

/**
 * Message ids of the low-level states that the job states and realizables report; each name is
 * the id shown to the user.
 */
public enum LowLevelStateMessageId {
    /**
     * The constants are kept in alphabetical order of their names.
     */
    LowLevelStateApplianceAttachBuild,
    LowLevelStateAttachReplicaPreexistingDisk,
    LowLevelStateCreateDiskBuild,
    LowLevelStateCreateVMBuild,
    LowLevelStateCreateVMDestroy,
    LowLevelStateCredentialExpired,
    LowLevelStateEngineConnectionBuild,
    LowLevelStateEngineConnectionDestroy,
    LowLevelStateFullServerProtectionConnectionBuild,
    LowLevelStateFullServerProtectionConnectionDestroy,
    LowLevelStateFullServerReverseConnectionBuild,
    LowLevelStateFullServerReverseConnectionDestroy,
    LowLevelStateInvalidCredentials,
    LowLevelStateLVMVolumeCreateBuild,
    LowLevelStateMonitorCountdownLow,
    LowLevelStateMonitorMissed,
    LowLevelStateMovePreExistingDiskBuild,
    LowLevelStateReplicaDiskFormatBuild,
    LowLevelStateReplicaDiskMountBuild,
    LowLevelStateReplicaDiskMountDestroy,
    LowLevelStateReplicationSetBuild,
    LowLevelStateReplicationSetDestroy,
    LowLevelStateReverseProtectionOpDropped,
    LowLevelStateReverseProtectionOpRetrying,
    LowLevelStateReverseProtectionSynchronizingComplete,
    LowLevelStateReverseProtectionSynchronizingNotComplete,
    LowLevelStateSourceEngineServiceOffline,
    LowLevelStateSourceManagementServiceOffline,
    LowLevelStateTargetEngineServiceOffline,
    LowLevelTargetUnrecoverableError
}
