/*
 * Work state that provisions a job's replica. setupRealizables builds shared providers and one
 * disk builder from the job's options, then queues eight realizable steps on the inherited
 * sequencer. RealizableWorkState.doRun runs that sequencer afterwards. Health stays WARNING and
 * deletion stays allowed while in this state, and the next and fail-to states are simply handed to
 * the base class.
 */
package com.selretec.uvra.job.states;

import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.DefaultCommandExecutorFactory;
import com.selretec.common.utils.Lvm;
import com.selretec.common.utils.LvmImpl;
import com.selretec.common.utils.Parted;
import com.selretec.common.utils.PartedImpl;
import com.selretec.job.IJob;
import com.selretec.job.Sequencer;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.DefaultCheckAttachedDisksBuilder;
import com.selretec.uvra.job.LunManager;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.realizables.ApplianceDisks;
import com.selretec.uvra.job.realizables.AssignLun;
import com.selretec.uvra.job.realizables.CreateDisks;
import com.selretec.uvra.job.realizables.CreateVm;
import com.selretec.uvra.job.realizables.DiskFormatter;
import com.selretec.uvra.job.realizables.LvmVolumes;
import com.selretec.uvra.job.realizables.PreExistingVmdkMover;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.realizables.ReplicaPreexistingDiskAttachment;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class Provisioning extends RealizableWorkState {
	
	/**
	 * The caller supplies this LunManager, and it is passed on only to the AssignLun step.
	 */
	private final LunManager lunManager;

	public Provisioning(UvraIScsiJob job, JobStateBase nextStateTransition, JobStateBase failToState, LunManager lunManager) {
		super(job, nextStateTransition, failToState);
		this.lunManager = lunManager;
	}

	/**
	 * This method is overridden to allow user to delete the job while 
	 * it is in provisioning state.
	 */
	
	@Override
	public boolean canDelete() {
		return true;
	}
	
	@Override
	public Health getHealth() {
		return Health.WARNING;
	}
	
	@Override
	public String getHighLevelState() {
		return HighLevelState.Provisioning.toString();
	}
	
	@Override
	protected void setupRealizables( IJob Genericjob ) throws Exception{
		UvraIScsiJob job =  (UvraIScsiJob) Genericjob;
		// The provider wraps this state's own low-level states, so every step given it shares that
		// one list.
		RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = 
				new RealizableLevelExtendedLowLevelStateProvider(getLowLevelStates());
				
		CommandExecutorFactory commandExecutorFactory = new DefaultCommandExecutorFactory();
		Lvm lvm = new LvmImpl(commandExecutorFactory, job.getJobLog());
		Parted parted = new PartedImpl(commandExecutorFactory);
		
		
		ReplicaConfiguration replicaConfiguration = new ReplicaConfiguration(
					job.getJobOptions().getVRAOptions().getReplicaVMInfo(),
					job.getJobOptions().getVRAOptions().getReplicaNetworkInterfaceInfo().
					getVirtualNetworkInterfaceInfo());
		
		
		// Only the first of the other server's network ids is used; an empty list makes get(0)
		// throw IndexOutOfBoundsException, and setupRealizables fails before anything is queued.
		VimServiceProvider vimServiceProvider = 
					new VimServiceProvider(
							job.getId(),
							job.getInfo().getOtherServerNetworkIds().getString().get(0),
							job.getJobOptions().getVRAOptions().getReplicaESXHostName(),
							job.getDao().getVimGateway(),
							job.getApplianceUuid(),
							job.getDao().getVimProxyFactory());
		
		DiskConfigurationProvider diskConfigurationProvider = new 
				DiskConfigurationProvider(  
						job.getVolumeOptions(), 
						job.getLvmOptions());
		
		CheckAttachedDisksBuilder CheckAttachedDisksBuilder = 
				new DefaultCheckAttachedDisksBuilder();
		
		// The persistent provider, disk configuration provider, check-attached-disks builder and
		// VIM provider are each a single instance shared by several steps, so any state they hold
		// is visible across those steps.
		JobPersistentProvider persistentProvider = new JobPersistentProvider(job);
		
		
		LvraDiskBuilder jobDiskBuilder;
		// A failure building the disk builder is logged and rethrown unchecked, which ends doRun
		// before the sequencer is touched.
		try {
			jobDiskBuilder = 
					new LvraDiskBuilder(
							vimServiceProvider, 
							diskConfigurationProvider, 
							replicaConfiguration, 
							job.getJobLog(), 
							CheckAttachedDisksBuilder,
							job.getId(), persistentProvider);
		} catch (Exception e) {
			job.getJobLog().error("Unable to create jobDiskBuilder : " + e);
			throw new RuntimeException(e);
		}
		
		// The steps are only constructed here; none of them runs until doRun calls seq.run after
		// this method returns.
		Realizable vmCreator = 
				new CreateVm(job.getJobLog(), 
						replicaConfiguration, 
						vimServiceProvider,
						job.getJobOptions().getVRAOptions().getReplicaVMInfo().getPath(),
						job.getId(), realizableLowLevelprovider);		
		
		Realizable lunAssigner = 
				new AssignLun(
						lunManager,
						jobDiskBuilder,
						job.getJobLog(), 
						vimServiceProvider, 
						replicaConfiguration, 
						persistentProvider );
		
		Realizable preExistingVmdkMover =
					new PreExistingVmdkMover(
							jobDiskBuilder,
							job.getJobLog(), 
							vimServiceProvider, 
							replicaConfiguration, 
							diskConfigurationProvider, 
							job.getId(), 
							realizableLowLevelprovider);
				
		Realizable replicaPreexistingVmdkAttacher =
				new ReplicaPreexistingDiskAttachment(
						jobDiskBuilder,
						job.getJobLog(), 
						vimServiceProvider, 
						replicaConfiguration, 
						job.getId(), 
						realizableLowLevelprovider);
				
		Realizable createDisk =	
					new CreateDisks(
							jobDiskBuilder, 
							job.getJobLog(), 
							vimServiceProvider, 
							replicaConfiguration, 
							job.getId(), 
							realizableLowLevelprovider);
				
		Realizable applianceDisk = 
					new ApplianceDisks(
							jobDiskBuilder, 
							job.getJobLog(), 
							vimServiceProvider, 
							replicaConfiguration,
							realizableLowLevelprovider);
				
		Realizable lvmVolumes = 
					new LvmVolumes(
							lvm, 
							parted, 
							jobDiskBuilder,
							job.getJobLog(),
							job.getId(), 
							diskConfigurationProvider,
							realizableLowLevelprovider, 
							job.getDao().getAtomicDiskOperationService(), 
							CheckAttachedDisksBuilder,
							persistentProvider );
		
		Realizable diskFormatter = 
					new DiskFormatter(
							jobDiskBuilder, 
							job.getJobLog(), 
							vimServiceProvider, 
							diskConfigurationProvider, 
							realizableLowLevelprovider,
							job.getDao().getAtomicDiskOperationService(), 
							CheckAttachedDisksBuilder);

				// The sequencer is created once per state object, so clearing it first keeps steps
				// queued by an earlier doRun on this instance out of the new run.
				Sequencer seq = getSequencer();		
				seq.clear();
				
				// Steps are queued in this order: VM creation, LUN assignment, pre-existing VMDK
				// move and attachment, disk creation, appliance disks, LVM volumes and formatting.
				// The LVM and format steps receive the same disk builder the earlier steps used,
				// plus the atomic disk operation service.
				seq.build(vmCreator);
				seq.build(lunAssigner);
				seq.build(preExistingVmdkMover);
				seq.build(replicaPreexistingVmdkAttacher);
				seq.build(createDisk);
				seq.build(applianceDisk);
				seq.build(lvmVolumes);
				seq.build(diskFormatter);				
	}
}
