/*
 * Pauses both the forward and the reverse transmission of a full-server job in one doRun. doRun
 * picks the core engine endpoints from the backup connection option, as the other states do. It
 * then checks each connection's identifiers in turn and pauses a connection only when its GUID is
 * valid. A missing or invalid identifier is logged and marks the run as failed, but the other
 * connection is still paused. That outcome only decides whether the closing log line is info or
 * warn. Entry requires the previous state's canPause.
 */
package com.selretec.fullserver.job.states;

import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.ConnectionIdentifiers;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FullServerPausing extends JobStateBase {

	public FullServerPausing(FullServerJob job) {
		super(job);
	}
	
	public FullServerPausing(FullServerJob job, JobStateBase nextStateTransition) {
		super(job, nextStateTransition);
	}
	
	@Override
	public void doRun() throws Exception {
		
		// Set by any missing or invalid identifier, and used only to choose the final log level.
		boolean failed = false;
		
		FullServerJob job = (FullServerJob)this.getJob();
		CoreEngineProvider coreEngineProvider;
		
		if(job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()){
			 coreEngineProvider = new CoreEngineProvider(
					job.getDao().getServiceGateway(),
					job.getDao().getLocalCoreEngine(), 
					job.getId(),
					job.getJobInfo().getOptions()
							.getSystemStateOptions().getSourceReservedAddress(), 
					job.getJobInfo().getOptions()
							.getSystemStateOptions().getTargetReservedAddress());
		}else{
			coreEngineProvider = new CoreEngineProvider(
					job.getDao().getServiceGateway(),
					job.getDao().getLocalCoreEngine(), 
					job.getId(),
					job.getInfo().getSourceAddress(), 
					job.getInfo().getJobOptions().getCoreConnectionOptions().getTargetAddress());
		}
		
		ConnectionIdentifiers currentConnectionIdentifiers = this.getJob().getConnectionIdentifiersProbingIfNotValid();
		
		// Three cases: no identifiers at all, a valid GUID that gets paused, or a set identifier
		// whose GUID is invalid and is only logged.
		if (!currentConnectionIdentifiers.hasBeenSet()) {		
			job.getJobLog().info("pause transmission has been requested but there is no connection identifiers available");
			failed = true;
		}
		else if(currentConnectionIdentifiers.hasValidConnectionGuid()) {
			coreEngineProvider.pauseTransimission(currentConnectionIdentifiers.getConnectionGuid());
		}		
		else {
			
			job.getJobLog().info("pause transmission has been requested but the connection guid is not valid: " +  currentConnectionIdentifiers.getConnectionGuid());		
			failed = true;

		}
		
		// Checked even when the forward side failed. If the forward GUID is valid and the reverse
		// identifiers are unset, the forward connection is paused, the reverse problem is logged,
		// and the run ends on the warn line.
		ConnectionIdentifiers reverseConnectionIdentifiers = this.getJob().getReverseConnectionIdentifiersProbingNotValid();
		
		if (!reverseConnectionIdentifiers.hasBeenSet()) {		
			job.getJobLog().info("reverse connection pause has been requested but there is no connection identifiers available");
			failed = true;
		}
		else if(reverseConnectionIdentifiers.hasValidConnectionGuid()) {
			coreEngineProvider.pauseReverseTransimission(reverseConnectionIdentifiers.getConnectionGuid());
		}		
		else {
			
			job.getJobLog().info("reverse connection pause has been requested but the reverse connection guid is not valid: " +  reverseConnectionIdentifiers.getConnectionGuid());		
			failed = true;

		}
		
		// Neither branch throws for bad identifiers; a failed attempt surfaces only as a warning
		// in the job log.
		if(!failed){
			job.getJobLog().info("Paused job " + job.getId());
		}
		else{
			job.getJobLog().warn("Attempt to pause job " + job.getId() + " completed.");
		}
	
	}
	
	@Override
	public Health getHealth() {
		return Health.WARNING;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Pausing.toString();
	}
	
	@Override
	public boolean isTransitionAllowed(JobStateBase previousState) {
		return previousState.canPause();
	}
	
}
