/*
 * Flag names a target can report. fromTargetStatesToSet turns the string list of a TargetStates
 * value into an EnumSet of these flags, and isOnlyFlagOf tests whether a set holds exactly one
 * flag, namely this one.
 */
package com.selretec.job.states;

import java.util.EnumSet;

import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;

public enum TargetStatesFlags {
    Disconnected,
    FailoverMonitoring,
    FailoverUnblocked,
    Good,
    Mirroring,
    MirrorStopped,
    OpDropped,
    Paused,
    PausePending,
    ReplicationPending,
    RestoreRequired,
    Retrying,
    SnapshotReverted,
    SroImage,
    TargetPathBlocked,
    Unknown;
    
    public static EnumSet<TargetStatesFlags> fromTargetStatesToSet(TargetStates targetStates) {
        EnumSet<TargetStatesFlags> flags = EnumSet.noneOf(TargetStatesFlags.class);
        
        for (String state : targetStates.getValue()) {
            try {
                // valueOf is case-sensitive and throws on any name not declared here. Such names
                // are dropped, so the result may be empty; for example, the strings "Good" and
                // "Other" give {Good}.
                TargetStatesFlags stateFlag = TargetStatesFlags.valueOf(state);
                flags.add(stateFlag);
            } catch (Exception e) {
                /* unknown state names are skipped */
            }
        }
        return flags;
    }
    
    public boolean isOnlyFlagOf(EnumSet<TargetStatesFlags> flagsSet) {
        return (flagsSet.size() == 1) && (flagsSet.contains(this));
    }
}
