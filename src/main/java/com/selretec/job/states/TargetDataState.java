/*
 * Names of the data states a target can be in, including Unknown.
 */
package com.selretec.job.states;

public enum TargetDataState {
    Mirroring,
    MirrorRequired,
    Ok,
    PeerMemoryLow,
    RestoreRequired,
    SnapshotReverted,
    TargetNotLoaded,
    Unknown;
}
