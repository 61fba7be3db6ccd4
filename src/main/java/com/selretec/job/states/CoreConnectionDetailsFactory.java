/*
 * Converts engine connection status into job states. buildCoreConnectionDetails copies
 * configuration, statistics and status from a ConnectionInfo into a CoreConnectionDetails, and
 * takes the target queue bytes from the best-matching TargetStateInfo entry. toHighLevelState
 * reduces those details to one HighLevelState. It consults toTargetDataState first, so
 * restore-required and mirror-required target data win over transmission and mirror modes.
 * ToLowLevelStates instead lists every warning or error condition that holds as a separate
 * ExtendedLowLevelState. The class has no fields, so calls share no state and can run in any
 * order.
 */
package com.selretec.job.states;

import com.selretec.common.utils.job.ConnectionInfoLowLevelStates;

import java.util.EnumSet;
import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionConfiguration;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStatistics;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStatus;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorState;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ReplicationState;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TransmissionMode;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionDetails;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class CoreConnectionDetailsFactory {

	/**
	 * Checks run in a fixed priority: target-data verdicts, then source availability, then
	 * transmission pause, then mirroring. In each of the last three branches the restoring flag
	 * picks the restore variant. For example, mirror state CALCULATING with transmission not
	 * paused and restoring true gives Restoring.
	 */
	public HighLevelState toHighLevelState(
			CoreConnectionDetails details) {
		// A null argument throws NullPointerException with "details" as its message.
		argumentNotNull(details, "details");
		
		TargetDataState targetData = toTargetDataState(details);
		
		// Only RestoreRequired and MirrorRequired end the method early. Every other
		// TargetDataState, including TargetNotLoaded and Unknown, falls through to the live-status
		// checks below.
		if(targetData == TargetDataState.RestoreRequired) {
			return HighLevelState.RestoreRequired;
		}
		if(targetData == TargetDataState.MirrorRequired) {
			return HighLevelState.MirrorRequired;
		}
		
		// An unavailable source gives Unknown even when transmission is paused or a mirror is
		// running. When the connection is neither paused nor mirroring, the restoring flag
		// separates Restored from Protecting.
		if (!details.isSourceAvailable())
			return HighLevelState.Unknown;
		else if (IsTransmissionPaused(details))
			if (details.isRestoring())
				return HighLevelState.RestorePaused;
			else
				return HighLevelState.Paused; 

		else if (isMirroring(details))
			if (details.isRestoring())
				return HighLevelState.Restoring;
			else
				return HighLevelState.Mirroring;
		else
			if (details.isRestoring())
				return HighLevelState.Restored;
			else
				return HighLevelState.Protecting;
	}

	/**
	 * Target flags arrive as strings, so they are matched against the flag constant's toString
	 * text.
	 */
	private static boolean IsDroppedOp(List<String> targetStateList)
	{
		return targetStateList.contains(TargetStatesFlags.OpDropped.toString());
	}

	private static boolean IsRetryingOp(List<String> targetStateList)
	{
		return targetStateList.contains(TargetStatesFlags.Retrying.toString());
	}

	private static boolean IsMirrorPaused(MirrorState coreConnectionDetailsMirrorState)
	{
		return coreConnectionDetailsMirrorState == MirrorState.PAUSE;
	}

	/**
	 * The MirrorStopped flag counts only when the mirror state is not CALCULATING. equals is
	 * called on the mirror state only after the flag is found, so a null mirror state throws only
	 * in that case.
	 */
	private static boolean IsMirrorStopped(MirrorState coreConnectionDetailsMirrorState, List<String> targetStateList)
	{
		return targetStateList.contains(TargetStatesFlags.MirrorStopped.toString()) &&
			!coreConnectionDetailsMirrorState.equals(MirrorState.CALCULATING);
	}

	/**
	 * Either Paused or PausePending is enough to report the target as paused.
	 */
	private static boolean IsTargetPaused(List<String> targetStateList)
	{
		return targetStateList.contains(TargetStatesFlags.Paused.toString()) ||
			targetStateList.contains(TargetStatesFlags.PausePending.toString());
	}

	/**
	 * Public and static because toHighLevelState uses it as well as ToLowLevelStates.
	 */
	public static boolean IsTransmissionPaused(CoreConnectionDetails details)	{
		argumentNotNull(details, "details");
		return details.getTransmissionMode() == TransmissionMode.PAUSED;
	}

	private static boolean IsTransmissionStopped(CoreConnectionDetails details)	{
		argumentNotNull(details, "details");
		return details.getTransmissionMode() == TransmissionMode.STOPPED;
	}

	private static boolean IsTransmissionError(CoreConnectionDetails details) {
		argumentNotNull(details, "details");
		return details.getTransmissionMode() == TransmissionMode.ERROR;
	}

	/**
	 * Any of OUT_OF_MEMORY, WATCHDOG or PENDING counts as a replication error.
	 */
	private static boolean IsReplicationError(CoreConnectionDetails details) {
		argumentNotNull(details, "details");
		return details.getReplicationState() == ReplicationState.OUT_OF_MEMORY ||
			details.getReplicationState() == ReplicationState.WATCHDOG ||
			details.getReplicationState() == ReplicationState.PENDING;
	}

	private static boolean IsReplicationStopped(CoreConnectionDetails details) {
		argumentNotNull(details, "details");
		return details.getReplicationState() == ReplicationState.NOT_REPLICATING;
	}
	
	/**
	 * Appends one entry for each condition that holds: target and mirror checks first, then
	 * transmission checks, then replication checks. The list is empty when none apply. There is no
	 * null check on this path, so null details fails at getMirrorState with NullPointerException.
	 */
	public ArrayOfExtendedLowLevelState ToLowLevelStates(CoreConnectionDetails details) {
		ArrayOfExtendedLowLevelState arrayOfExtendedLowLevelState = new ArrayOfExtendedLowLevelState();
		
		toLowLevelState_TargetAndMirroring(details, arrayOfExtendedLowLevelState);

		// The three transmission checks compare the same single mode value, so at most one of them
		// adds an entry. For example, PAUSED adds exactly one WARNING entry.
		if (IsTransmissionStopped(details))
		{
			setExtendedLowLevelState(arrayOfExtendedLowLevelState,
									 Health.ERROR,
									 ConnectionInfoLowLevelStates.LowLevelStateTransmissionStopped.toString());
		}

		if (IsTransmissionPaused(details))
		{
			setExtendedLowLevelState(arrayOfExtendedLowLevelState,
									 Health.WARNING,
									 ConnectionInfoLowLevelStates.LowLevelStateTransmissionPaused.toString());
		}

		if (IsTransmissionError(details))
		{
			setExtendedLowLevelState(arrayOfExtendedLowLevelState,
									 Health.ERROR,
									 ConnectionInfoLowLevelStates.LowLevelStateTransmissionError.toString());
		}

		// Error and stopped read the same replication state, so at most one replication entry is
		// added.
		if (IsReplicationError(details))
		{
			setExtendedLowLevelState(arrayOfExtendedLowLevelState,
									 Health.ERROR,
									 ConnectionInfoLowLevelStates.LowLevelStateReplicationError.toString());
		}

		if (IsReplicationStopped(details))
		{
			setExtendedLowLevelState(arrayOfExtendedLowLevelState,
									 Health.ERROR,
									 ConnectionInfoLowLevelStates.LowLevelStateReplicationStopped.toString());
		}

		return arrayOfExtendedLowLevelState;
	}

	private static void toLowLevelState_TargetAndMirroring(CoreConnectionDetails details, ArrayOfExtendedLowLevelState arrayOfExtendedLowLevelState) {
		MirrorState coreConnectionDetailsMirrorState = details.getMirrorState();
		
		List<String> coreConnectionDetailsTargetState = null;
		// Without a target state, the value of a fresh TargetStates is used instead, so the flag
		// checks below are not run against details.getTargetState() being null.
		if(null != details.getTargetState())
			coreConnectionDetailsTargetState = details.getTargetState().getValue();
		else
			coreConnectionDetailsTargetState = new TargetStates().getValue();
		
		
		// OpDropped and Retrying are checked separately, so both can add ERROR entries in the same
		// call.
		if (IsDroppedOp(coreConnectionDetailsTargetState))
		{
			setExtendedLowLevelState(arrayOfExtendedLowLevelState,
									 Health.ERROR,
									 ConnectionInfoLowLevelStates.LowLevelStateOpDropped.toString());
		}

		if (IsRetryingOp(coreConnectionDetailsTargetState))
		{
			setExtendedLowLevelState(arrayOfExtendedLowLevelState,
									 Health.ERROR,
									 ConnectionInfoLowLevelStates.LowLevelStateOpRetrying.toString());
		}

		if (IsMirrorPaused(coreConnectionDetailsMirrorState))
		{
			setExtendedLowLevelState(arrayOfExtendedLowLevelState,
									 Health.WARNING,
									 ConnectionInfoLowLevelStates.LowLevelStateMirrorPaused.toString());
		}

		// MirrorPaused depends only on the mirror state, while MirrorStopped needs the target flag
		// as well, so both entries can appear together.
		if (IsMirrorStopped(coreConnectionDetailsMirrorState, coreConnectionDetailsTargetState))
		{
			setExtendedLowLevelState(arrayOfExtendedLowLevelState,
									 Health.ERROR,
									 ConnectionInfoLowLevelStates.LowLevelStateMirrorStopped.toString());
		}

		if (IsTargetPaused(coreConnectionDetailsTargetState))
		{
			setExtendedLowLevelState(arrayOfExtendedLowLevelState,
									 Health.WARNING,
									 ConnectionInfoLowLevelStates.LowLevelStateTargetPaused.toString());
		}
	}
	
	/**
	 * Each entry carries the health and the low-level state name as its message id, with no format
	 * parameters. The entry is added to the caller's list in call order.
	 */
	private static void setExtendedLowLevelState(ArrayOfExtendedLowLevelState arrayOfExtendedLowLevelState,Health health,String messageId)
	{
		ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
		
		extendedLowLevel.setHealth(health);
		extendedLowLevel.setMessageId(messageId);
		extendedLowLevel.setMessageIdFormatParameters(null);
		arrayOfExtendedLowLevelState.getExtendedLowLevelState().add(extendedLowLevel);
	}

	/**
	 * CALCULATING counts as mirroring, the same state in which IsMirrorStopped ignores the
	 * MirrorStopped flag.
	 */
	private static boolean isMirroring(CoreConnectionDetails details) {
		argumentNotNull(details, "details");
		return (details.getMirrorState() == MirrorState.MIRROR)
			|| (details.getMirrorState() == MirrorState.CALCULATING);
	}

	/**
	 * The first matching rule wins, in this order: Unknown as the only flag; source available but
	 * target not loaded; RestoreRequired; SnapshotReverted; MirrorStopped or OpDropped; Mirroring
	 * or ReplicationPending; source available with peer memory low; otherwise Ok. For example,
	 * flags {MirrorStopped, Mirroring} give MirrorRequired because that rule is checked first.
	 * There is no null check, so null details throws at getTargetState.
	 */
	public TargetDataState toTargetDataState(CoreConnectionDetails details) {
		EnumSet<TargetStatesFlags> flagsSet = TargetStatesFlags.fromTargetStatesToSet(details.getTargetState());
		
		// This check comes before the source and load checks, so when it holds the result is
		// Unknown whatever the load or peer-memory status.
		if(TargetStatesFlags.Unknown.isOnlyFlagOf(flagsSet))
			return TargetDataState.Unknown;
		
		// The check needs the source to be available; with the source down, an unloaded target
		// falls through to the flag rules.
		if(details.isSourceAvailable() && !details.isTargetLoaded())
			return TargetDataState.TargetNotLoaded;
		
		if(flagsSet.contains(TargetStatesFlags.RestoreRequired))
			return TargetDataState.RestoreRequired;
		
		if(flagsSet.contains(TargetStatesFlags.SnapshotReverted))
			return TargetDataState.SnapshotReverted;
		
		if(flagsSet.contains(TargetStatesFlags.MirrorStopped) || flagsSet.contains(TargetStatesFlags.OpDropped))
			return TargetDataState.MirrorRequired;
		
		if(flagsSet.contains(TargetStatesFlags.Mirroring) || flagsSet.contains(TargetStatesFlags.ReplicationPending))
			return TargetDataState.Mirroring;
		
		// Peer memory only matters once no flag rule has matched and the source is available.
		if(details.isSourceAvailable() && details.isPeerMemoryLow())
			return TargetDataState.PeerMemoryLow;
		
		return TargetDataState.Ok;
	}
	


	/**
	 * Throws NullPointerException, not an IllegalArgumentException, with the argument name as its
	 * message.
	 */
	public static void argumentNotNull(Object argumentValue, String argumentName)	{
		if (argumentValue == null) {
			throw new NullPointerException(argumentName);
		}
	}
	
	/**
	 * Three passes run in priority order, each requiring a matching connection id: source
	 * endpoint, then source machine name, then workload id compared with repsetName. The first hit
	 * ends the search. The id is compared first, so sourceAddr and repsetName are only
	 * dereferenced for entries whose id matches.
	 */
	public TargetStateInfo findTargetEntry(ArrayOfTargetStateInfo targetInfo, String sourceAddr, int conId, String repsetName)
	{
	    for(TargetStateInfo entry : targetInfo.getTargetStateInfo())
	        if (entry.getConnectionId() == conId
	            && sourceAddr.equals(entry.getSourceEndpointFromSource())) return entry;
	    for (TargetStateInfo entry : targetInfo.getTargetStateInfo())
	        if (entry.getConnectionId() == conId
	            && sourceAddr.equals(entry.getSourceMachineName())) return entry;
	    for (TargetStateInfo entry : targetInfo.getTargetStateInfo())
	        if (entry.getConnectionId() == conId
	            && repsetName.equals(entry.getWorkloadId())) return entry;
	    // When nothing matches, a new empty TargetStateInfo is returned instead of null, so
	    // callers can read from it directly.
	    return new TargetStateInfo();
	}
	
	/**
	 * Copies values field by field. The connection's configuration, statistics and status objects
	 * must be non-null, because each is dereferenced without a check. Source availability comes
	 * from the status alive flag.
	 */
	public CoreConnectionDetails buildCoreConnectionDetails(ConnectionInfo engineStatus,ArrayOfTargetStateInfo targetInfo)
	{
	    ConnectionConfiguration config = engineStatus.getConfiguration();
	    ConnectionStatistics statistics = engineStatus.getStatistics();
	    ConnectionStatus connStatus = engineStatus.getStatus();
	    CoreConnectionDetails coreConnDetails = new  CoreConnectionDetails();
	    coreConnDetails.setBandwidthCollar(config.getBandwidthCollar());
	    coreConnDetails.setCompressionEnabled(config.isCompressionEnabled());
	    coreConnDetails.setCompressionLevel(config.getCompressionLevel());
	    coreConnDetails.setConnectionId(config.getConnectionId());
	    coreConnDetails.setDiskQueueBytes(statistics.getDiskQueueBytes());
	    coreConnDetails.setInitialMirrorComplete(connStatus.isInitialMirrorComplete());
	    coreConnDetails.setManagedConnectionId(engineStatus.getGuid());
	    coreConnDetails.setMirrorBytesRemaining(statistics.getMirrorBytesRemaining());
	    coreConnDetails.setMirrorBytesSent(statistics.getMirrorBytesSent());
	    coreConnDetails.setMirrorBytesSkipped(statistics.getMirrorBytesSkipped());
	    coreConnDetails.setMirrorBytesTransmitted(statistics.getMirrorBytesTransmitted());
	    coreConnDetails.setMirrorOpsQueued(statistics.getMirrorOpsQueued());
	    // Uses determineMirrorPermillage instead of the raw statistic, so an idle mirror reports
	    // -1.
	    coreConnDetails.setMirrorPermillage(determineMirrorPermillage(engineStatus));
        coreConnDetails.setMirrorState(connStatus.getMirrorState());
        coreConnDetails.setPeerMemoryLow(connStatus.isPeerMemoryLow());
        coreConnDetails.setReplicationBytesQueued(statistics.getReplicationBytesQueued());
        coreConnDetails.setReplicationBytesSent(statistics.getReplicationBytesSent());
        coreConnDetails.setReplicationBytesTransmitted(statistics.getReplicationBytesTransmitted());
        coreConnDetails.setReplicationOpsQueued(statistics.getReplicationOpsQueued());
        coreConnDetails.setReplicationState(connStatus.getReplicationState());
        coreConnDetails.setRestoring(connStatus.isRestoring());
        coreConnDetails.setSourceAvailable(connStatus.isAlive());
        coreConnDetails.setSourceMachineName(engineStatus.getSourceName());
        coreConnDetails.setStartTime(connStatus.getStartTime());
        // The target counts as available when it reported at least one entry, whether or not any
        // entry matches this connection.
        coreConnDetails.setTargetAvailable(!targetInfo.getTargetStateInfo().isEmpty());
        coreConnDetails.setTargetLoaded(config.isTargetLoaded());
        coreConnDetails.setTargetMachineName(config.getTargetName());
        coreConnDetails.setTargetRoute(config.getTargetRoute());
        coreConnDetails.setTargetState(connStatus.getTargetState());
        coreConnDetails.setTotalBytesSent(statistics.getTotalBytesSent());
        coreConnDetails.setTotalBytesTransmitted(statistics.getTotalBytesTransmitted());
        coreConnDetails.setTotalOpsQueued(statistics.getTotalOpsQueued());
        coreConnDetails.setTransmissionMode(connStatus.getTransmissionMode());

        // The source route is passed both as the source address and as the repset name, so the
        // third lookup pass compares workload ids against the source route.
        TargetStateInfo entry = findTargetEntry(targetInfo, config.getSourceRoute(), config.getConnectionId(), config.getSourceRoute());

        coreConnDetails.setSourceEndpoint(config.getSourceRoute());
        // If no entry matched, the queue bytes come from the empty fallback TargetStateInfo.
        coreConnDetails.setTargetQueueBytes(entry.getQueueBytes());
       
        return coreConnDetails;
	}
	
	/**
	 * Reads the mirror state from the status and the permillage from the statistics, so both must
	 * be present on the ConnectionInfo.
	 */
	static Short determineMirrorPermillage(ConnectionInfo engineStatus) {
        // mirror permillage is not relevant if not actually running mirror at the moment
        if (MirrorState.IDLE == engineStatus.getStatus().getMirrorState()) {
            return (short) -1;
        }
        return engineStatus.getStatistics().getMirrorPermillage();
	}
}
