/*
 * Sets the restore-required flag for a source and target pair on build and undoes it on destroy.
 * Both steps go through a CoreEngineProvider. destroy first asks the JobConnectionProvider for
 * connections with restore required set, filtered by the job type name "LinuxFullServerFailover".
 * It deletes each of those connections by GUID, then clears the flag on the target. A failed
 * deletion stops destroy before the flag is cleared.
 */
package com.selretec.fullserver.job.states;

import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.realizables.Realizable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;

public class SourceRestoreRequired implements Realizable {
	
	private CoreEngineProvider coreEngineProvider;
	private JobConnectionProvider jobConnectionProvider;
	private Log jobLog;
	
	public SourceRestoreRequired(CoreEngineProvider coreEngineProvider, Log jobLog,  
									JobConnectionProvider jobConnectionProvider) {
		this.coreEngineProvider = coreEngineProvider;
		this.jobLog = jobLog;
		this.jobConnectionProvider = jobConnectionProvider;
	}

	@Override
	public List<Verifier> getVerifiers(VerificationActivity va) {
		return null;
	}

	@Override
	public void build() throws Exception {
		jobLog.info("Setting up restore required on server : " + coreEngineProvider.getTargetIPAddress() +
					" for source server : " + coreEngineProvider.getSourceIPAddress());
		try {
			// Any failure to set the flag is logged as a warning and rethrown unchecked, with the
			// original as the cause.
			coreEngineProvider.setRestoreRequired();
		} catch (Exception e) {
			jobLog.warn("Unable to set the restore required flag for source");
			throw new RuntimeException(e);
		}
	}

	@Override
	public void destroy() throws Exception {
		// The list is fetched outside the try block, so a failure here propagates without the
		// warning below.
		ArrayList<ConnectionInfo> allTargetConnections = 
				jobConnectionProvider.getConnectionsWithRestoreRequiredSet("LinuxFullServerFailover");
		
		try {	
			jobLog.info("All the restore required connections between source: " + coreEngineProvider.getSourceIPAddress() +
						" and target : " + coreEngineProvider.getTargetIPAddress() + " were successfully deleted");
			// An empty list deletes nothing and goes straight to clearing the flag. An exception
			// on any connection stops the loop, so later connections are left in place.
			for (ConnectionInfo connectionInfo : allTargetConnections) {
				jobLog.info("Deleting the existing connection which is set in restore required. Connection Guid : " 
							+ connectionInfo.getGuid().getValue());
				coreEngineProvider.deleteConnection(connectionInfo.getGuid());	
			}
			jobLog.info("All the connections which had restore required set has been deleted");
		}catch (Exception e) {
			jobLog.warn("Unable to clear up existing connections between source: " + coreEngineProvider.getSourceIPAddress() +
									" and target : " + coreEngineProvider.getTargetIPAddress() );
			throw new RuntimeException(e);
		}
		jobLog.info("Clearing restore required on server : " + coreEngineProvider.getTargetIPAddress() +
								" for source server : " + coreEngineProvider.getSourceIPAddress());
		// The flag is cleared only after every listed connection has been deleted, and an
		// exception from this call propagates unwrapped.
		coreEngineProvider.clearRestoreRequired();
		jobLog.info("Source : " + coreEngineProvider.getSourceIPAddress() + 
				" can now connnect to Target : " + coreEngineProvider.getTargetIPAddress());
	}

	@Override
	public String getBuildText() {
		return null;
	}

	@Override
	public String getDestroyText() {
		return null;
	}

	@Override
	public Log getLog() {
		return null;
	}

	@Override
	public void addLowLevelStateForRealizable(String action) {}

	@Override
	public void updateLowLevelStateForRealizable(String action) {}

	@Override
	public void updateLowLevelStateForRealizableInError(String action) {}

}
