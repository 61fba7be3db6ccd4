/*
 * Fails a full-server job over, optionally after letting the target drain its queue.
 * setupRealizables chooses the core engine endpoints from the backup connection option. When the
 * failover data action is APPLY, it stops replication and blocks until isTargetQueueEmpty reports
 * an empty queue. It then builds the realizables and registers them on a cleared sequencer in a
 * fixed mix of delete and build steps. The FailoverOptions passed at construction drive both the
 * drain decision and the mirror and source state steps. Entry requires the previous state's
 * canFailover.
 */
package com.selretec.fullserver.job.states;

import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.realizables.FullServerRepset;
import com.selretec.fullserver.realizables.FullServerTargetState;
import com.selretec.job.IJob;
import com.selretec.job.Sequencer;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.CoreSystemStateProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.ManagementServiceProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.states.CoreConnectionDetailsFactory;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.realizables.MirrorAndReplication;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.realizables.SourceState;
import com.selretec.uvra.job.states.RealizableWorkState;

import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverDataAction;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FullServerFailingOver extends RealizableWorkState {

	/**
	 * Set once in the constructor. Its data action is compared with APPLY and is also handed to
	 * the mirror and replication stopper, and the whole object goes to the source state step.
	 */
	private FailoverOptions failoverOptions;
	
	public FullServerFailingOver(FullServerJob job, JobStateBase nextStateTransition, JobStateBase failToState, FailoverOptions fo) {
		super(job, nextStateTransition, failToState);
		failoverOptions = fo;
	}

	@Override
	public Health getHealth() {
		return Health.WARNING;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.FailingOver.toString();
	}
	
	@Override
	public boolean isTransitionAllowed(JobStateBase previousState) {
		return previousState.canFailover();
	}
	
	@Override
	protected void setupRealizables(IJob genericJob) throws Exception {
		
		FullServerJob job = (FullServerJob)genericJob;
		
		RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(this.getLowLevelStates());
		JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
		CoreEngineProvider coreEngineProvider;

		// With the backup option on, the reserved source and target addresses are used; otherwise
		// the job's source address and the core connection target address.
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

		// When queued data is to be applied, wait until the target queue has drained
		if (failoverOptions.getFailoverDataAction().value().equals(FailoverDataAction.APPLY.value())) {
			// Replication stops first, so a source that keeps writing cannot keep the queue
			// filled. Then it polls once a second with no time limit. Setup does not go on until
			// the target reports zero queued bytes or a query throws.
			coreEngineProvider.stopReplication(getJob().getConnectionIdentifiersProbingIfNotValid().getConnectionGuid());
			while (!isTargetQueueEmpty(coreEngineProvider, jobPersistentProvider)) {
				Thread.sleep(1000);
			}
		}
		
		// Created only after any drain has finished, and given the same data action that decided
		// whether to drain.
		MirrorAndReplication mirrorAndReplicationStopper = new MirrorAndReplication(
				job.getJobLog(), 
				coreEngineProvider, 
				realizableLowLevelprovider, 
				failoverOptions.getFailoverDataAction(),
				jobPersistentProvider);		
		
		Realizable replicationSetDestroyer;
		replicationSetDestroyer = new FullServerRepset(job.getJobLog(),job.getId(),jobPersistentProvider,coreEngineProvider,
				job.getInfo().getJobOptions().getWorkload().getPhysicalRules(),	job.getInfo().getJobType(), realizableLowLevelprovider);
		
		Realizable ssmCutover = new SSMCutover( job.getJobLog(),job.getDao().getSSMModule(),jobPersistentProvider );
							
		// Both providers use the job's source address whatever the backup option says, unlike the
		// core engine provider above.
		CoreSystemStateProvider coreSystemProvider = new CoreSystemStateProvider(job.getDao().getServiceGateway(), job.getId(), job.getSourceAddress());
		ManagementServiceProvider managementServiceProvider = new ManagementServiceProvider(job.getDao().getServiceGateway(), job.getId(), job.getSourceAddress(), job.getApplianceAddress());
		
		Realizable sourceMachineShutter = new SourceState(failoverOptions, coreSystemProvider, managementServiceProvider, job.getJobLog());
		Realizable targetServerReboot = new FullServerTargetState( job.getJobLog());
		Realizable sourceRestoreRequiredSet = new SourceRestoreRequired(coreEngineProvider, job.getJobLog(),null);
		
		// The sequencer is cleared first, then filled in this order: delete mirror and
		// replication, build source-restore-required, delete the replication set, delete the SSM
		// cutover, delete the source state, and last build the target state.
		Sequencer seq = this.getSequencer();
		seq.clear();
		
		seq.delete(mirrorAndReplicationStopper);
		seq.build(sourceRestoreRequiredSet);
		seq.delete(replicationSetDestroyer);
		seq.delete(ssmCutover);
		seq.delete(sourceMachineShutter);
		seq.build(targetServerReboot);
	}
	
	/**
	 * Fetches all target states from the core engine and picks the entry matching the engine's
	 * source IP, this job's connection id and the persisted repset name. It reports empty when
	 * that entry's queued bytes are zero or below. For example, 4096 queued bytes returns false,
	 * so the caller sleeps one second and queries again.
	 */
	public boolean isTargetQueueEmpty(CoreEngineProvider coreEngineProvider,
			JobPersistentProvider jobPersistentProvider) throws Exception {

		// This is the integer connection id, used to match the target entry; the stop call above
		// takes the connection GUID instead.
		int connectionGuid = getJob().getConnectionIdentifiersProbingIfNotValid()
				.getConnectionId();

		ArrayOfTargetStateInfo targetInfo = coreEngineProvider.getTargetStates();

		TargetStateInfo targetStateEntry = new CoreConnectionDetailsFactory().findTargetEntry(targetInfo,
				coreEngineProvider.getSourceIPAddress(), 
				connectionGuid, jobPersistentProvider.getRepsetName());
		if (targetStateEntry.getQueueBytes() <= 0) {
			return true;
		}
		return false;
	}

}
