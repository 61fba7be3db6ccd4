/*
 * Job state that starts a job by filling the inherited sequencer with an ordered list of
 * realizable steps. setupRealizables creates the replica configuration, VIM, disk configuration,
 * persistent job data, core engine and management service providers once. It hands those same
 * instances to every step, so all steps act on one view of the job. The steps are added in this
 * order: mount replica disks, create the replication set, set target replica state, create the
 * source-to-target connection, then mark the job ready. Disk mounting and connection creation go
 * in through buildIfNeeded, and the other three through build.
 */
package com.selretec.uvra.job.states;

import com.selretec.common.utils.DefaultCommandExecutorFactory;
import com.selretec.common.utils.MountHelper;
import com.selretec.job.IJob;
import com.selretec.job.Sequencer;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.ManagementServiceProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.DefaultCheckAttachedDisksBuilder;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.realizables.CheckableRealizable;
import com.selretec.uvra.job.realizables.DiskMounter;
import com.selretec.uvra.job.realizables.JobReady;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.realizables.ReplicationSet;
import com.selretec.uvra.job.realizables.SourceToTargetConnection;
import com.selretec.uvra.job.realizables.TargetReplicaState;

import java.util.ArrayList;
import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class Starting extends RealizableWorkState {

	public Starting(UvraIScsiJob uvraIScsiJob, JobStateBase nextStateTransition, JobStateBase failToState) {
		super(uvraIScsiJob, nextStateTransition, failToState);
	}

	@Override
	public boolean isTransitionAllowed(JobStateBase previousState) {
		return previousState.canStart();
	}

	@Override
	protected void setupRealizables(IJob genericJob) throws Exception
	{
		UvraIScsiJob job = (UvraIScsiJob) genericJob;
		// This wrapper around the state's low-level states is passed to the disk mounter,
		// replication set and connection steps.
		RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(getLowLevelStates());

		ReplicaConfiguration replicaConfiguration = new ReplicaConfiguration(job.getJobOptions().getVRAOptions().getReplicaVMInfo(),
				job.getJobOptions().getVRAOptions().getReplicaNetworkInterfaceInfo().getVirtualNetworkInterfaceInfo());
		// Uses the first of the job's other-server network ids. get(0) throws
		// IndexOutOfBoundsException if that list is empty.
		VimServiceProvider vimServiceProvider = new VimServiceProvider(job.getId(), job.getInfo().getOtherServerNetworkIds().getString().get(0),
				job.getJobOptions().getVRAOptions().getReplicaESXHostName(), job.getDao().getVimGateway(),
				job.getApplianceUuid(), job.getDao().getVimProxyFactory());
		DiskConfigurationProvider diskConfigurationProvider = new DiskConfigurationProvider(job.getVolumeOptions(), job.getLvmOptions());

		// One checker instance is shared by the disk builder and the disk mounter.
		CheckAttachedDisksBuilder CheckAttachedDisksBuilder = new DefaultCheckAttachedDisksBuilder();

		JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
		// Volume group names are recorded only when none are persisted yet and the disk
		// configuration lists created or pre-existing groups. Each name gets a job suffix: group
		// vg0 for job 7 becomes vg0_job7. Once stored, later runs skip this block and keep those
		// names.
		if ((jobPersistentProvider.getVolumeGroup().size() == 0) && (diskConfigurationProvider.getVolumeGroupNames(DiskOrigin.CreateOrPreExisting).size() != 0))
		{
			List<String> vgNames = diskConfigurationProvider.getVolumeGroupNames(DiskOrigin.CreateOrPreExisting);
			List<String> vgs = new ArrayList<String>();
			for (String vgname : vgNames)
				vgs.add(vgname + "_job" + job.getId());
			jobPersistentProvider.setVolumeGroup(vgs);
		}
		LvraDiskBuilder jobDiskBuilder;
		try
		{
			jobDiskBuilder = new LvraDiskBuilder(vimServiceProvider, diskConfigurationProvider, replicaConfiguration,
					job.getJobLog(), CheckAttachedDisksBuilder, job.getId(), jobPersistentProvider);
		}
		catch (Exception e)
		{
			// A builder failure is logged and rethrown unchecked, so setup fails before the
			// sequencer is touched.
			job.getJobLog().error("Unable to create jobDiskBuilder : " + e);
			throw new RuntimeException(e);
		}

		CoreEngineProvider coreEngineProvider = new CoreEngineProvider(job.getServiceGateway(), job.getLocalCoreEngine(),
				job.getId(), job.getSourceAddress(), job.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress());
		ManagementServiceProvider managementServiceProvider = new ManagementServiceProvider(
				job.getServiceGateway(), job.getId(), job.getSourceAddress(), job
						.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress());
		MountHelper mountHelper = new MountHelper(job.getLog(), new DefaultCommandExecutorFactory());

		CheckableRealizable replicaDiskMounter = new DiskMounter(jobDiskBuilder, job.getJobLog(),
				diskConfigurationProvider, job.getMountsRoot(), mountHelper,
				realizableLowLevelprovider, job.getDao().getAtomicDiskOperationService(), CheckAttachedDisksBuilder);
		Realizable repsetCreator = new ReplicationSet(job.getJobLog(), job.getId(), job
				.getMountsRoot(), jobPersistentProvider, coreEngineProvider,
				managementServiceProvider, job.getJobOptions().getWorkload().getPhysicalRules(),
				job.getInfo().getJobType(), vimServiceProvider, realizableLowLevelprovider);
		JobConnectionProvider jobConnectionProvider = new JobConnectionProvider(coreEngineProvider);
		Realizable targetReplicaState = new TargetReplicaState(
				coreEngineProvider, jobConnectionProvider, job.getJobLog(),
				job.getSourceAddress(), jobPersistentProvider, "UVRA");
		
			// Stopping builds this same connection realizable with the same arguments but passes
			// it to delete instead of build.
			CheckableRealizable connectionCreator = new SourceToTargetConnection(job.getJobLog(),
				job.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress(),
				job.getSourceAddress(), job.getClusterOptions(), job.getMountsRoot(), jobDiskBuilder, 
				job.getConnectionStartParameters(), coreEngineProvider, jobPersistentProvider, 
				job.getJobOptions().getBandwidthOptions().getMode(), job.getJobOptions().getBandwidthOptions().getLimit(),
				replicaConfiguration, vimServiceProvider,realizableLowLevelprovider);
			
		Realizable jobReady = new JobReady(
				jobPersistentProvider, job.getJobLog(), coreEngineProvider,
				job.getId());

		Sequencer seq = getSequencer();
		// Clearing first means the sequencer holds only the five steps below, whatever it held
		// before.
		seq.clear();
		seq.buildIfNeeded(replicaDiskMounter);
		seq.build(repsetCreator);
		seq.build(targetReplicaState);
		seq.buildIfNeeded(connectionCreator);
		seq.build(jobReady);
	}

	

	/**
	 * Reports WARNING health while starting.
	 */
	public Health getHealth() {
		return Health.WARNING;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Starting.toString();
	}

	@Override
	public boolean canDelete() {
		// Delete, failover and stop are all permitted during startup. Stopping admits a previous
		// state only if its canStop is true, so returning true here lets a start be stopped.
		return true;
	}
	
	@Override
	public boolean canFailover() {
		return true;
	}

	@Override
	public boolean canStop() {
		return true;
	}
}
