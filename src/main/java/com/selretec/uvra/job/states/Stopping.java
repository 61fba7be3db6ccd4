/*
 * Job state that tears down the source-to-target connection. setupRealizables rebuilds the
 * providers and disk builder as Starting does, so the connection realizable is constructed from
 * the same arguments. It then registers that realizable with the sequencer through delete rather
 * than build. Unlike Starting, it neither clears the sequencer nor adds any other step, and it
 * does not seed volume group names.
 */
package com.selretec.uvra.job.states;

import com.selretec.job.IJob;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.DefaultCheckAttachedDisksBuilder;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.realizables.CheckableRealizable;
import com.selretec.uvra.job.realizables.SourceToTargetConnection;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

/**
 * Stopping job -> Disconnects from the source
 */
public class Stopping extends RealizableWorkState {

	public Stopping(UvraIScsiJob uvraIScsiJob, JobStateBase nextStateTransition,
			JobStateBase failToState) {
		super(uvraIScsiJob, nextStateTransition, failToState);
	}

	@Override
	public boolean isTransitionAllowed(JobStateBase previousState) {
		// Entry requires a previous state that allows stopping, such as Starting.
		return previousState.canStop();
	}

	public Health getHealth() {
		return Health.WARNING;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Stopping.toString();
	}

	@Override
	public boolean canDelete() {
		// Deleting and failing over stay allowed while stopping. canStop is not overridden here,
		// so it keeps the base class answer.
		return true;
	}
	
	@Override
	public boolean canFailover() {
		return true;
	}

	@Override
	protected void setupRealizables(IJob genericJob)
	{
		UvraIScsiJob job = (UvraIScsiJob) genericJob;
		RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(getLowLevelStates());

		
		ReplicaConfiguration replicaConfiguration = new ReplicaConfiguration(job.getJobOptions().getVRAOptions().getReplicaVMInfo(),
				job.getJobOptions().getVRAOptions().getReplicaNetworkInterfaceInfo().getVirtualNetworkInterfaceInfo());
		// get(0) throws IndexOutOfBoundsException if the job has no other-server network ids.
		VimServiceProvider vimServiceProvider = new VimServiceProvider(job.getId(), job.getInfo().getOtherServerNetworkIds().getString().get(0),
				job.getJobOptions().getVRAOptions().getReplicaESXHostName(), job.getDao().getVimGateway(),
				job.getApplianceUuid(), job.getDao().getVimProxyFactory());
		DiskConfigurationProvider diskConfigurationProvider = new DiskConfigurationProvider(job.getVolumeOptions(), job.getLvmOptions());

		CheckAttachedDisksBuilder CheckAttachedDisksBuilder = new DefaultCheckAttachedDisksBuilder();

		// No volume-group seeding happens here, so the disk builder works from whatever names
		// Starting persisted.
		JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
		LvraDiskBuilder jobDiskBuilder;
		try
		{
			jobDiskBuilder = new LvraDiskBuilder(vimServiceProvider, diskConfigurationProvider, replicaConfiguration,
					job.getJobLog(), CheckAttachedDisksBuilder, job.getId(), jobPersistentProvider);
		}
		catch (Exception e)
		{
			job.getJobLog().error("Unable to create jobDiskBuilder : " + e);
			// This setupRealizables declares no checked exceptions, so a builder failure must be
			// wrapped unchecked after logging.
			throw new RuntimeException(e);
		}
		
		CoreEngineProvider coreEngineProvider = new CoreEngineProvider(job.getServiceGateway(), job.getLocalCoreEngine(),
				job.getId(), job.getSourceAddress(), job.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress());
		// These arguments match Starting's connectionCreator, so this realizable describes the
		// same connection that start built.
		CheckableRealizable connectionDeleter  = new SourceToTargetConnection(job.getJobLog(),
				job.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress(),
				job.getSourceAddress(), job.getClusterOptions(), job.getMountsRoot(), jobDiskBuilder, 
				job.getConnectionStartParameters(), coreEngineProvider, jobPersistentProvider, 
				job.getJobOptions().getBandwidthOptions().getMode(), job.getJobOptions().getBandwidthOptions().getLimit(),
				replicaConfiguration, vimServiceProvider,realizableLowLevelprovider);
		// Only the connection is registered, through delete. The disk, replication set, replica
		// state and ready steps from Starting are not registered here.
		getSequencer().delete(connectionDeleter);
	}
}
