/*
 * Job high-level state names. toHighLevelState chooses from the connection values, and state
 * classes return a constant's toString as their high-level state text. The trailing group covers
 * engine, service and communication problems, plus CredentialsRequired.
 */
package com.selretec.job.states;

public enum HighLevelState {
	Unknown, 
    
    Created, 
    Editing, 
    Deleting, 
    FailedBack, 
    FailedOver, 
    FailingBack,
    FailingOver,
    FailoverFailed,
    FailoverPending, 
    Mirroring, 
    MirrorRequired,
    Paused, 
    Pausing, 
    Protecting, 
    Provisioning, 
    Restored,
    RestoreFailed,
    RestorePaused, 
    RestoreRequired, 
    Restoring, 
    Resuming, 
    Reversing,
    Reverting,
    Starting, 
    Stopped, 
    Stopping, 
    Undoing,
    RevertingSnapshot,
    UpdatingTargetImage,
    
    EngineConnectionWarning,
    EngineConnectionError,
    EngineServiceWarning,
    EngineServiceError,
    ServerCommunicationWarning,
    ServerCommunicationError,
    
    CredentialsRequired;
}
