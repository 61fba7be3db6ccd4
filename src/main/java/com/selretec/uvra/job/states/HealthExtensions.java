/*
 * Maps core-engine mirror, replication, transmission, high-availability and target-flag states to
 * a Health value. The connection-level getHealth rates four of these states separately and keeps
 * the worst one. It ranks each result through getIntValue and converts the minimum back with
 * getHealthValue. Any enum constant not listed in a switch raises IllegalArgumentException, and a
 * null enum raises NullPointerException from the switch.
 */
package com.selretec.uvra.job.states;

import com.selretec.job.states.CoreConnectionDetailsFactory;
import com.selretec.job.states.TargetStatesFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_core_contract.HighAvailabilityState;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorState;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ReplicationState;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TransmissionMode;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionDetails;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreMonitorDetails;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class HealthExtensions {
    /**
     * Orders Health so that the minimum is the worst: UNKNOWN -1, ERROR 0, WARNING 1, OK 2.
     * getHealthValue is its exact inverse.
     */
    private static int getIntValue(Health value) {
        switch (value) {
            case UNKNOWN: return -1;
            case ERROR: return 0;
            case WARNING: return 1;
            case OK: return 2;
            default: throw new IllegalArgumentException("value");              
        }
    }
    
    private static Health getHealthValue(int value) {
        switch (value) {
            case -1: return Health.UNKNOWN;
            case 0: return Health.ERROR;
            case 1: return Health.WARNING;
            case 2: return Health.OK;
            default: throw new IllegalArgumentException("value");              
        }
    }
    
    /**
     * Example: mirror IDLE (2), target flags only Good (2), replication REPLICATING (2),
     * transmission PAUSED (1) gives a minimum of 1, so WARNING. The per-field mappers below never
     * return UNKNOWN, so the result is ERROR, WARNING or OK.
     */
    public Health getHealth(CoreConnectionDetails connectionDetails) {
        CoreConnectionDetailsFactory.argumentNotNull(connectionDetails, "connectionDetails");

        List<Integer> healthList = new ArrayList<Integer>();
        healthList.add(Integer.valueOf(getIntValue(getHealth(connectionDetails.getMirrorState()))));
        // Uses the two-argument target mapping so that a stopped mirror flag is judged against the
        // current mirror state.
        healthList.add(Integer.valueOf(getIntValue(getHealth(connectionDetails.getTargetState(), connectionDetails.getMirrorState()))));
        healthList.add(Integer.valueOf(getIntValue(getHealth(connectionDetails.getReplicationState()))));
        healthList.add(Integer.valueOf(getIntValue(getHealth(connectionDetails.getTransmissionMode()))));

        return getHealthValue(Collections.min(healthList));
    }

    /**
     * Monitor details are rated only by their high-availability state.
     */
    public static Health getHealth(CoreMonitorDetails monitorDetails) {
        CoreConnectionDetailsFactory.argumentNotNull(monitorDetails, "monitorDetails");
        return getHealth(monitorDetails.getHighAvailabilityState());
    }

    public static Health getHealth(TransmissionMode transmissionMode) {
        switch (transmissionMode) {
            case UNKNOWN:
            case ERROR:
            case STOPPED:
                return Health.ERROR;
            case SCHEDULED:
            case PAUSED:
                return Health.WARNING;
            case STARTED:
                return Health.OK;
            default: throw new IllegalArgumentException("transmissionMode");
        }
    }

    public static Health getHealth(MirrorState mirrorState) {
        switch(mirrorState) {
            case UNKNOWN:
            case STOPPED:
                return Health.ERROR;
            case MIRROR:
            case CALCULATING:
            case REPSET_VERIFY:
            case REMOVE_ORPHANS:
            case RESTORE:
            case TRANSMITTING:
            case PAUSE:
                return Health.WARNING;
            case IDLE: 
                return Health.OK;
            default: throw new IllegalArgumentException("mirrorState");
        }
    }

    /**
     * Only FAILOVER_MONITORING counts as healthy. Any failover or failback in progress or
     * required, ILLEGAL and NONE are errors.
     */
    public static Health getHealth(HighAvailabilityState highAvailabilityState) {
        switch(highAvailabilityState) {
            case FAILBACK_OCCURRING:
            case FAILBACK_REQUIRED:
            case FAILOVER_OCCURRING:
            case FAILOVER_REQUIRED:
            case ILLEGAL:
            case NONE:
                return Health.ERROR;
            case FAILBACK_REMONITOR:
                return Health.WARNING;
            case FAILOVER_MONITORING:
                return Health.OK;
            default: throw new IllegalArgumentException("highAvailabilityState");
        }
    }

    public static Health getHealth(ReplicationState replicationState) {
        switch (replicationState) {
            case WATCHDOG:
            case UNKNOWN:
            case OUT_OF_MEMORY:
            case PENDING:
            case NOT_REPLICATING:
                return Health.ERROR;
            case READY:
            case REPLICATING:
                return Health.OK;
            default: throw new IllegalArgumentException("replicationState");
        }
    }

    /**
     * The SroImage, TargetPathBlocked, Disconnected and FailoverMonitoring flags are dropped
     * before judging, so they never change the result. Good as the only remaining flag gives OK,
     * any of the four listed fault flags gives ERROR, and anything else gives WARNING.
     */
    public static Health getHealth(TargetStates targetState) {
        EnumSet<TargetStatesFlags> flagsSet = TargetStatesFlags.fromTargetStatesToSet(targetState);
        flagsSet.removeAll(EnumSet.of(TargetStatesFlags.SroImage, TargetStatesFlags.TargetPathBlocked, TargetStatesFlags.Disconnected, TargetStatesFlags.FailoverMonitoring));

        if (TargetStatesFlags.Good.isOnlyFlagOf(flagsSet))
            return Health.OK;

        if (flagsSet.contains(TargetStatesFlags.OpDropped) || flagsSet.contains(TargetStatesFlags.RestoreRequired)
                || flagsSet.contains(TargetStatesFlags.SnapshotReverted) || flagsSet.contains(TargetStatesFlags.MirrorStopped))
            return Health.ERROR;

        return Health.WARNING;
    }

    /**
     * Same rules as the single-argument mapping, except that MirrorStopped is not an error while
     * the mirror is CALCULATING. Example: flags {MirrorStopped} with CALCULATING gives WARNING,
     * but with IDLE gives ERROR.
     */
    public static Health getHealth(TargetStates targetState, MirrorState mirrorState) {
        EnumSet<TargetStatesFlags> flagsSet = TargetStatesFlags.fromTargetStatesToSet(targetState);
        flagsSet.removeAll(EnumSet.of(TargetStatesFlags.SroImage, TargetStatesFlags.TargetPathBlocked, TargetStatesFlags.Disconnected, TargetStatesFlags.FailoverMonitoring));

        if (TargetStatesFlags.Good.isOnlyFlagOf(flagsSet))
            return Health.OK;

        if (flagsSet.contains(TargetStatesFlags.OpDropped)
                || flagsSet.contains(TargetStatesFlags.RestoreRequired)
                || flagsSet.contains(TargetStatesFlags.SnapshotReverted)
                || (mirrorState != MirrorState.CALCULATING && flagsSet.contains(TargetStatesFlags.MirrorStopped)))
            return Health.ERROR;

        return Health.WARNING;
    }

}
