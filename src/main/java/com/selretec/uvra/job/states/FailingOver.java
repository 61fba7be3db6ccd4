/*
 * Runs a VMware replica failover: setupRealizables builds the providers the job needs, checks the
 * VIM credentials, and for an APPLY data action stops replication and polls until the target queue
 * is empty. It then destroys the target replica state at once and queues the remaining steps on
 * the shared sequencer in a fixed order. The order is: mount and read the replica disks, tear down
 * mirroring, replication set, boot preparation, disks, LUNs and the source machine, then start the
 * replica VM. A credential failure switches the fail-to state to FailoverFailedCredentialExpired
 * before the error is rethrown.
 */
package com.selretec.uvra.job.states;

import com.google.common.base.Throwables;
import com.selretec.common.utils.DefaultCommandExecutorFactory;
import com.selretec.common.utils.Lvm;
import com.selretec.common.utils.MountHelper;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.IJob;
import com.selretec.job.Sequencer;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.CoreSystemStateProvider;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.ManagementServiceProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.states.CoreConnectionDetailsFactory;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.DefaultCheckAttachedDisksBuilder;
import com.selretec.uvra.job.LunManager;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.realizables.AssignLun;
import com.selretec.uvra.job.realizables.CheckableRealizable;
import com.selretec.uvra.job.realizables.DiskMounter;
import com.selretec.uvra.job.realizables.JobContextBuilder;
import com.selretec.uvra.job.realizables.LvraFailoverDiskManager;
import com.selretec.uvra.job.realizables.MirrorAndReplication;
import com.selretec.uvra.job.realizables.PrepareVMForBooting;
import com.selretec.uvra.job.realizables.ReadPartitionTables;
import com.selretec.uvra.job.realizables.ReplicaState;
import com.selretec.uvra.job.realizables.ReplicationSet;
import com.selretec.uvra.job.realizables.SourceState;
import com.selretec.uvra.job.realizables.TargetReplicaState;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverDataAction;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FailingOver extends RealizableWorkState {
	private final FailoverOptions failoverOptions;
	private final LunManager lunManager;
	private final MountHelper mountHelper;
	private final Lvm lvm;
	
	public FailingOver(UvraIScsiJob job, 
			JobStateBase nextStateTransition, 
			JobStateBase failToState, 
			FailoverOptions options,
			LunManager lunManager,
			Lvm lvm) {
		super(job, nextStateTransition, failToState);
		this.failoverOptions = options;
		this.lunManager = lunManager;
		// Built once per state with this state's log; the same instance is handed to DiskMounter
		// and JobContextBuilder so both mount through one helper.
		this.mountHelper = new MountHelper(log, new DefaultCommandExecutorFactory());
		this.lvm = lvm;
	}

	@Override
	public Health getHealth() {
		// Failover in progress is always reported as WARNING, not OK, for as long as this state is
		// current.
		return Health.WARNING;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.FailingOver.toString();
	}

	@Override
	public boolean isTransitionAllowed(JobStateBase previousState) {
		// Entry depends only on the previous state's canFailover, so
		// FailoverFailedCredentialExpired, which returns true, allows a retried failover.
		return previousState.canFailover();
	}

	@Override
	protected void setupRealizables(IJob genericJob) throws Exception {
		UvraIScsiJob job = (UvraIScsiJob)genericJob;
		Sequencer seq = getSequencer();
        // The sequencer is emptied first so a repeated setup starts from an empty step list.
        seq.clear();
        
        RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider =
        		new RealizableLevelExtendedLowLevelStateProvider(
        				this.getLowLevelStates()); 
        ReplicaConfiguration replicaConfiguration =
        		new ReplicaConfiguration(
        				job.getJobOptions().getVRAOptions().getReplicaVMInfo(),
        				job.getJobOptions().getVRAOptions().getReplicaNetworkInterfaceInfo().getVirtualNetworkInterfaceInfo());
        VimServiceProvider vimServiceProvider =
        		new VimServiceProvider(
        				job.getId(),
        				job.getInfo().getOtherServerNetworkIds().getString().get(0),
        				job.getJobOptions().getVRAOptions().getReplicaESXHostName(),
        				job.getDao().getVimGateway(),
        				job.getApplianceUuid(),
        				job.getDao().getVimProxyFactory());
        // The credential check runs before any disk or core-engine work. On failure the fail-to
        // state becomes FailoverFailedCredentialExpired, and Throwables.propagate rethrows
        // (unchecked as is, checked wrapped in RuntimeException), so setup stops here.
        try{
        	vimServiceProvider.checkVimCredentials();
        	
        }catch(Exception e){
        	setFailToState(new FailoverFailedCredentialExpired(job));
        	Throwables.propagate(e);
        }
        
        // Reached only after the check passed; removes the credential-expired entry that
        // FailoverFailedCredentialExpired.doRun adds, so a successful retry no longer shows that
        // error.
        job.getStateDriver().removeJobLevelExtendedLowLevelState(
        		LowLevelStateMessageId.LowLevelStateCredentialExpired.toString());
        
        DiskConfigurationProvider diskConfigurationProvider =
        		new DiskConfigurationProvider(
        				job.getVolumeOptions(),
        				job.getLvmOptions());
        // This single builder instance is shared by the disk builder, mounter, partition reader,
        // job context builder and disk manager.
        CheckAttachedDisksBuilder CheckAttachedDisksBuilder = new DefaultCheckAttachedDisksBuilder();
        JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
        LvraDiskBuilder jobDiskBuilder = null;
        // A construction failure is logged to the job log and rethrown, so later steps never see a
        // null jobDiskBuilder.
        try {
			jobDiskBuilder = new LvraDiskBuilder(
					vimServiceProvider,
					diskConfigurationProvider,
					replicaConfiguration,
					job.getJobLog(), 
					CheckAttachedDisksBuilder,
					job.getId(),
					jobPersistentProvider);
			
		} catch (Exception e) {
			job.getJobLog().error("Unable to create jobDiskBuilder : "+e);
			Throwables.propagate(e);
		}	
        
        // Mount disks
        CheckableRealizable diskMounter =
        		new DiskMounter(
        				jobDiskBuilder, 
        				job.getJobLog(), 
        				diskConfigurationProvider, 
        				job.getMountsRoot(), 
        				mountHelper, 
        				realizableLowLevelprovider,
        				job.getDao().getAtomicDiskOperationService(),
        				CheckAttachedDisksBuilder);
        
        ReadPartitionTables readPartitionTables =
        		new ReadPartitionTables(
        				jobDiskBuilder, 
        				job.getJobLog(),
        				job.getDao().getAtomicDiskOperationService(),
        				CheckAttachedDisksBuilder);
        
        CoreEngineProvider coreEngineProvider = new CoreEngineProvider(
        		job.getServiceGateway(),
        		job.getLocalCoreEngine(),
        		job.getId(), 
        		job.getSourceAddress(),
        		job.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress());
        
        ManagementServiceProvider managementServiceProvider = 
        		new ManagementServiceProvider(
        				job.getServiceGateway(),
        				job.getId(),
        				job.getSourceAddress(),
        				job.getApplianceAddress());
        
        CoreSystemStateProvider coreSystemProvider = 
        		new CoreSystemStateProvider(
        				job.getServiceGateway(), 
        				job.getId(), 
        				job.getSourceAddress());
        
        String hyperVisorString = job.getJobOptions().getVRAOptions().getHypervisor();
        String hyperVisorVersion = null;
        // The host's hypervisor version is read now and passed to JobContextBuilder; any failure
        // aborts setup as a RuntimeException.
        try {
			hyperVisorVersion = vimServiceProvider.getHyperVisorVersionOfHost();
		} catch (Exception e2) {
			throw new RuntimeException(e2);
		}
        String jobMountsRoot = job.getMountsRoot();
        boolean isWANFailoverEnabled = job.getJobOptions().getVRAOptions().isIsWANFailoverEnabled();
        String runOnceAtStartup = job.getJobOptions().getVRAOptions().getReplicaVMInfo().getRunOnceAtStartup();
        String jobId = job.getId();
        Log jobLog = job.getJobLog();
        String sourceAddress = job.getSourceAddress();
        JobConnectionProvider jobConnectionProvider = new JobConnectionProvider(coreEngineProvider);
        
        //Check for failoverDataAction.  If this is apply then we need to block until target queue is flushed
        if(failoverOptions.getFailoverDataAction().value().equals(FailoverDataAction.APPLY.value())){
        	// Replication stops first, so a source that keeps writing cannot keep the queue filled
        	coreEngineProvider.stopReplication(getJob().getConnectionIdentifiersProbingIfNotValid().getConnectionGuid());
        	// Polls once per second. The loop ends only when isTargetQueueEmpty returns true; an
        	// exception from that call, or an interrupted sleep, leaves setupRealizables.
        	while (true){
            	boolean empty = isTargetQueueEmpty(coreEngineProvider,jobPersistentProvider);
            	if (empty){
            		break;
            	}        		
            	
            	//Target queue not yet empty, so wait and then check again
            	Thread.sleep(1000);
        	}
        }
        

        MirrorAndReplication mirrorAndReplicationStopper =
        		new MirrorAndReplication(
        				jobLog,
        				coreEngineProvider,
        				realizableLowLevelprovider,
        				failoverOptions.getFailoverDataAction(),
        				jobPersistentProvider);
        
        
	    ReplicationSet replicationSetDestroyer =
	    		new ReplicationSet(
	    				jobLog,
	    				jobId,
	    				jobMountsRoot, 
	    				jobPersistentProvider,
	    				coreEngineProvider, 
	    				managementServiceProvider, 
	    				null,
	    				job.getJobInfo().getJobType(),
	    				vimServiceProvider,
	    				realizableLowLevelprovider);
	    
   
	    TargetReplicaState targetReplicaStateDeleter = 
	    		new TargetReplicaState(
	    				coreEngineProvider,
	    				jobConnectionProvider,
	    				jobLog,
	    				sourceAddress, 
	    				jobPersistentProvider,"UVRA");
	        
	    // Unlike the other steps, the target replica state is destroyed immediately during setup
	    // rather than queued, so it happens before any sequenced step runs; failures are rethrown.
	    try{
	    	targetReplicaStateDeleter.destroy();
	    }catch(Exception e){
	    	Throwables.propagate(e);
	    }
	    
	    JobContextBuilder jobContextBuilder = new JobContextBuilder(
        		hyperVisorString,
        		hyperVisorVersion,
        		jobLog,
        		jobDiskBuilder,
        		diskConfigurationProvider,
        		jobMountsRoot,
        		replicaConfiguration,
        		isWANFailoverEnabled,
        		runOnceAtStartup,
        		mountHelper,
        		CheckAttachedDisksBuilder,
        		job.getDao().getAtomicDiskOperationService(),
        		job.getJobOptions().getVRAOptions().getSourceNetworkInterfaceInfo(),
        		job.getSourceServerInfo().getOperatingSystem().getVersionString(),
        		job.getSourceServerInfo().getOperatingSystem().getArchitecture()
        		);
	    
	    PrepareVMForBooting perpareVMForBoot = 
	    		new PrepareVMForBooting(
	    				jobContextBuilder);
	    
	    LvraFailoverDiskManager lvraFailoverDiskManager = new LvraFailoverDiskManager(
    			job.getDao().getAtomicDiskOperationService(),
    			jobContextBuilder, 
    			jobId, 
    			jobLog, 
    			diskConfigurationProvider, 
    			vimServiceProvider, 
    			replicaConfiguration, 
    			jobDiskBuilder,
    			CheckAttachedDisksBuilder,
    			lvm,
    			jobPersistentProvider);
	    
	    AssignLun lunDeleter =
        		new AssignLun(
        				lunManager,
        				jobDiskBuilder,
        				jobLog,
        				vimServiceProvider,
        				replicaConfiguration,
        				jobPersistentProvider);
	    
	    SourceState sourceMachineShutter = 
	    		new SourceState(
	    				failoverOptions, 
	    				coreSystemProvider, 
	    				managementServiceProvider,
	    				jobLog);
	    			
	    ReplicaState replicaMachineStarter = 
	    		new ReplicaState(
	    				vimServiceProvider,
	    				replicaConfiguration);
	    
	    // Mounting is queued only when the check finds the replica disks not yet mounted, so a
	    // resumed failover skips it. Exceptions from the check become RuntimeException.
	    try {
	    	if (!diskMounter.check()) {
	    		log.info("Failover will now mount replica disks to the appliance.");
	    		seq.build(diskMounter);
	    	} else {
	    		log.info("Failover determined the replica disks are mounted on the appliance.");
	    	}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
        // Steps are handed to the sequencer in this order: partition tables after mounting, six
        // teardown steps through delete, and the replica start last through build.
        seq.build(readPartitionTables);
	    seq.delete(mirrorAndReplicationStopper);
	    seq.delete(replicationSetDestroyer);
	    seq.delete(perpareVMForBoot);
	    seq.delete(lvraFailoverDiskManager);
	    seq.delete(lunDeleter);
	    seq.delete(sourceMachineShutter);
	    seq.build(replicaMachineStarter);
	}
	
	
	/**
	 * Finds this job's entry in the core engine's target states by source IP, connection id and
	 * replication set name, and reports empty when its queued byte count is zero or less, e.g. 0
	 * gives true and 4096 gives false.
	 */
	public boolean isTargetQueueEmpty(CoreEngineProvider coreEngineProvider,JobPersistentProvider jobPersistenceProvider) throws Exception{
		int connectionGuid = getJob().getConnectionIdentifiersProbingIfNotValid().getConnectionId();
		
		ArrayOfTargetStateInfo targetInfo =  coreEngineProvider.getTargetStates();
		
        CoreConnectionDetailsFactory coreConnectionDetailsFactory = new CoreConnectionDetailsFactory();
        
        TargetStateInfo targetStateEntry = coreConnectionDetailsFactory.findTargetEntry(targetInfo, 
        		coreEngineProvider.getSourceIPAddress(), connectionGuid ,jobPersistenceProvider.getRepsetName());
        
        if(targetStateEntry.getQueueBytes()<=0){
        	return true;
        }
        
        return false;
         
	}

}
