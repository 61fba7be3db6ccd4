/*
 * Tears down a full-server job's replication and then removes the job. setupRealizables picks the
 * core engine endpoints and builds destroyers for the forward connection and replication set. When
 * the backup connection option is on, it also builds destroyers for the reverse connection and
 * reverse replication set. All of them share one core engine provider, one persistent provider and
 * one low-level state provider, and all are registered on the sequencer as deletions.
 * onBeforeDoRun writes the delete options onto the job, onAfterDoRun deletes the job, and only a
 * previous state whose canDelete is true may enter.
 */
package com.selretec.fullserver.job.states;

import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.realizables.FullServerRepset;
import com.selretec.fullserver.realizables.FullServerReverseRepset;
import com.selretec.fullserver.realizables.FullServerSourceToTargetConn;
import com.selretec.job.IJob;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.LunManager;
import com.selretec.uvra.job.realizables.CheckableRealizable;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.realizables.TargetToSourceConnectionForReverse;
import com.selretec.uvra.job.states.RealizableWorkState;

import org.datacontract.schemas._2004._07.doubletake_jobs.DeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class Deleting extends RealizableWorkState {

	/**
	 * Filled only through setDeleteOptions and null until then; onBeforeDoRun copies whatever it
	 * holds onto the job.
	 */
	DeleteOptions deleteOptions;
	/**
	 * Starts false and is read or written only through its getter and setter in this class.
	 */
	boolean isFailedOver = false;
	LunManager lunManager;
	
	public Deleting(FullServerJob job, JobStateBase nextTransitionState, JobStateBase failToState) {
		super(job, nextTransitionState, failToState);
	}
	
	@Override
	public boolean isTransitionAllowed(JobStateBase previousState) {
		return previousState.canDelete();
	}	
	
	@Override
	public Health getHealth() {
		return Health.WARNING;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Deleting.toString();
	}
	
	@Override
	public void onBeforeDoRun() {
		FullServerJob job = (FullServerJob)this.getJob();
		job.setPersistedDeleteOptions(deleteOptions);
	}	
	
	@Override
	public void onAfterDoRun() {
		FullServerJob job = (FullServerJob)this.getJob();
		job.delete();
	}
	
	@Override
	protected void setupRealizables(IJob genericJob) throws Exception {
		
		FullServerJob job = (FullServerJob)genericJob;
		
		RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(this.getLowLevelStates());
		JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
		CoreEngineProvider coreEngineProvider;

		// With the backup connection option on, the core engine is reached through the reserved
		// source and target addresses from the system state options. Otherwise it uses the job's
		// source address and the core connection target address.
		if(job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()){
			 coreEngineProvider = new CoreEngineProvider(
					job.getDao().getServiceGateway(),
					job.getDao().getLocalCoreEngine(), 
					job.getId(),
					job.getJobInfo().getOptions().getSystemStateOptions().getSourceReservedAddress(), 
					job.getJobInfo().getOptions().getSystemStateOptions().getTargetReservedAddress());
		}else{
			coreEngineProvider = new CoreEngineProvider(
					job.getDao().getServiceGateway(),
					job.getDao().getLocalCoreEngine(), 
					job.getId(),
					job.getInfo().getSourceAddress(), 
					job.getInfo().getJobOptions().getCoreConnectionOptions().getTargetAddress());
		}
		
		Realizable replicationSetDestroyer;
		// The forward replication set is built from the workload's physical rules and the job
		// type.
		replicationSetDestroyer = new FullServerRepset(job.getJobLog(),job.getId(),jobPersistentProvider,coreEngineProvider,
				job.getInfo().getJobOptions().getWorkload().getPhysicalRules(),	job.getInfo().getJobType(), realizableLowLevelprovider);
		
		JobConnectionProvider jobConnectionProvider = new JobConnectionProvider(coreEngineProvider);
		
		CheckableRealizable connectionDestroyer;
		// The forward connection gets the target reserved address whichever branch chose the core
		// engine endpoints above.
		connectionDestroyer = new FullServerSourceToTargetConn(job.getJobLog(),
				job.getInfo().getApplianceAddress(),
				job.getInfo().getSourceAddress(),
				job.getInfo().getJobOptions().getClusterOptions(),
				job.getInfo().getConnectionStartParameters(),
				coreEngineProvider,
				jobPersistentProvider,
				job.getInfo().getJobOptions().getBandwidthOptions().getMode(), 
				job.getInfo().getJobOptions().getBandwidthOptions().getLimit(),
				realizableLowLevelprovider,
				job.getInfo().getJobOptions().getSystemStateOptions().getTargetReservedAddress(),
				null,
				jobConnectionProvider,job.getInfo().getJobType());
		
		// Clearing first means the sequencer holds only the destroyers this call registers.
		this.getSequencer().clear();
		
		// Reverse destroyers exist only with the backup connection option. The reverse set uses
		// the SSM module's repset rules and the job's backup repset name.
		if (job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()){
			Realizable reverseRepsetDestroyer = new FullServerReverseRepset(
					coreEngineProvider, 
					job.getDao().getSSMModule().getRepsetRules(job.getJobLog()),
					jobPersistentProvider, 
					job.getJobLog(), 
					job.getInfo().getJobType(),
					job.getId(),
					realizableLowLevelprovider, 
					job.getBackupRepsetName());
			
			CheckableRealizable reverseConnectionDestroyer;
			reverseConnectionDestroyer = new TargetToSourceConnectionForReverse(job.getJobLog(),
					job.getInfo().getJobOptions().getSystemStateOptions().getSourceReservedAddress(),
					job.getInfo().getJobOptions().getSystemStateOptions().getTargetReservedAddress(),
					job.getInfo().getJobOptions().getClusterOptions(),
					job.getInfo().getConnectionStartParameters(),
					coreEngineProvider,
					jobPersistentProvider,
					job.getInfo().getJobOptions().getBandwidthOptions().getMode(),
					job.getInfo().getJobOptions().getBandwidthOptions().getLimit(),
					realizableLowLevelprovider,
					null);
			
			// Registration order is reverse connection, reverse repset, then forward connection
			// and forward repset, so each connection is registered ahead of its replication set.
			this.getSequencer().delete(reverseConnectionDestroyer);			
			this.getSequencer().delete(reverseRepsetDestroyer);	
		}
		
		this.getSequencer().delete(connectionDestroyer);		
		this.getSequencer().delete(replicationSetDestroyer);

	}

	public DeleteOptions getDeleteOptions() {
		return deleteOptions;
	}

	public void setDeleteOptions(DeleteOptions deleteOptions) {
		this.deleteOptions = deleteOptions;
	}
	
    public boolean isFailedOver() {
		return isFailedOver;
	}

	public void setFailedOver(boolean isFailedOver) {
		this.isFailedOver = isFailedOver;
	}

}
