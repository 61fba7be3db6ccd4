package com.selretec.uvra.job.realizables;

import com.google.common.collect.Lists;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.ConnectionIdentifiers;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;

/**
 * build deletes this job type's connections that have restore-required set, then clears that
 * state. destroy sets restore-required and stops the target queues, logging failures instead of
 * throwing them.
 */
public class TargetReplicaState implements Realizable  {

	private CoreEngineProvider coreEngineProvider;
	private JobConnectionProvider jobConnectionProvider;
	private Log jobLog;
	private String sourceAddress;
	private JobPersistentProvider jobPersistentProvider;
	private String jobType;

	public TargetReplicaState(CoreEngineProvider coreEngineProvider, JobConnectionProvider jobConnectionProvider, Log jobLog, String sourceAddress, JobPersistentProvider jobPersistentProvider, String jobType) {
		this.coreEngineProvider = coreEngineProvider;
		this.jobConnectionProvider = jobConnectionProvider;
		this.jobLog = jobLog;
		this.sourceAddress = sourceAddress;
		this.jobPersistentProvider = jobPersistentProvider;
		this.jobType = jobType;
	}
	
	@Override
	public void build() throws Exception {
		// The list is read once, before any deletion. A failed delete propagates and skips
		// clearRestoreRequired, so the restore-required state stays set.
		ArrayList<ConnectionInfo> allTargetConnections = jobConnectionProvider.getConnectionsWithRestoreRequiredSet(jobType);
		try	{
			// Delete any connections that have the restore required state set
			for (ConnectionInfo connectionInfo : allTargetConnections) {
				// delete this connection
				coreEngineProvider.deleteConnection(connectionInfo.getGuid());
			}
			// Clear the restore required state
			coreEngineProvider.clearRestoreRequired();
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * The identifiers are read outside both try blocks, so a failure there propagates. The two
	 * steps are guarded separately, so a failure to set restore-required does not prevent stopping
	 * the queues.
	 */
	@Override
	public void destroy() throws Exception {
		// Set the restore required state and stop the target queues without throwing an exception.

		// get the connection identifiers we currently believe
		ConnectionIdentifiers connectionIdentifiers = jobPersistentProvider.getConnectionIdentifiers();

		// Make sure we've set restore required for the source job at the target.
		try	{
			jobLog.info("Setting restore required for source "+sourceAddress);
			coreEngineProvider.setRestoreRequired();
		} catch(Exception ex){
			// Log the failure, but don't give it any more regard
			jobLog.warn("Exception thrown trying to set restore required state for "+sourceAddress, ex);
		}

		// Make sure we've stopped the target queues for the source job at the target
		try	{
			// Queues are stopped only when the identifiers were set and hold a valid connection
			// id. The other two cases are just logged.
			if (!connectionIdentifiers.hasBeenSet()) {
		        jobLog.warn("Cannot stop target queues for source "+sourceAddress+" because connection identifiers cannot be obtained from source.");
			} else {
		        if (!connectionIdentifiers.hasValidConnectionId()) {
		        	jobLog.info("Ignoring request to stop target queues for source "+sourceAddress+" because source reports there is no connection for this job.");
		        } else {
	        		jobLog.info("Stopping target queues for source " + sourceAddress+" connection "+connectionIdentifiers.getConnectionId());
	        		// The target connection is identified by repset name and connection id, not by
	        		// guid.
	        		coreEngineProvider.stopTargetConnection(jobPersistentProvider.getRepsetName(), connectionIdentifiers.getConnectionId());
		        }
			}
		} catch(Exception ex){
			// Log the failure, but don't give it any more regard
			jobLog.warn("Exception thrown trying to stop the target queues for "+sourceAddress, ex);
		}
	}

	@Override
	public List<Verifier> getVerifiers(VerificationActivity verificationActivity) {
		// Returns an empty list, never null.
		return Lists.newArrayList();
	}

	@Override
	public String getBuildText() {
		return "Target replica state started";
	}

	@Override
	public String getDestroyText() {
		return "Target replica state stopped";
	}

	@Override
	public Log getLog() {
		return jobLog;
	}

	@Override
	public void addLowLevelStateForRealizable(String lowLevelStateMessageId) { }

	@Override
	public void updateLowLevelStateForRealizable(String lowLevelStateMessageId) { }

	@Override
	public void updateLowLevelStateForRealizableInError(String lowLevelStateMessageId) { }
}
