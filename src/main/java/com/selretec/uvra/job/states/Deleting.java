/*
 * Tears down a UVRA iSCSI job through the sequenced work of RealizableWorkState. onBeforeDoRun
 * stores the delete options on the job. setupRealizables clears the sequencer and registers delete
 * steps for the source-to-target connection, target replica state, replication set, mounted
 * replica disks, replica disks, LUN assignment and, when requested, the replica VM. onAfterDoRun
 * deletes the job itself. The failed-over flag and the delete options are mutable fields read only
 * in setupRealizables, so they must be set before it runs. Entry is allowed from any state whose
 * canDelete returns true.
 */
package com.selretec.uvra.job.states;

import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.DefaultCommandExecutorFactory;
import com.selretec.common.utils.Lvm;
import com.selretec.common.utils.LvmImpl;
import com.selretec.common.utils.MountHelper;
import com.selretec.job.IJob;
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
import com.selretec.uvra.job.LunManager;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.realizables.AssignLun;
import com.selretec.uvra.job.realizables.CheckableRealizable;
import com.selretec.uvra.job.realizables.CreateVm;
import com.selretec.uvra.job.realizables.DiskMounter;
import com.selretec.uvra.job.realizables.LvraDeleteDiskManager;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.realizables.ReplicationSet;
import com.selretec.uvra.job.realizables.SourceToTargetConnection;
import com.selretec.uvra.job.realizables.TargetReplicaState;

import org.datacontract.schemas._2004._07.doubletake_jobs.DeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class Deleting extends RealizableWorkState {
    /**
     * Read in setupRealizables to decide whether the replica VM step is scheduled, and written to
     * the job in onBeforeDoRun; replaceable through setDeleteOptions.
     */
    DeleteOptions deleteOptions;
    /**
     * Defaults to false, so the full teardown is scheduled unless setFailedOver(true) is called
     * before setupRealizables runs.
     */
    boolean isFailedOver = false;
    
    // injected 
    final LunManager lunManager;
    /**
     * Supplied by the caller and passed to the disk builder and to the connection, replication
     * set, disk, LUN and VM steps.
     */
    final VimServiceProvider vimServiceProvider;
    
    /**
     * nextTransitionState and failToState go to the base constructor, in the same positions
     * Editing fills with its success and failure states.
     */
    public Deleting(UvraIScsiJob job, JobStateBase nextTransitionState, JobStateBase failToState, DeleteOptions deleteOptions,
            LunManager lunManager, VimServiceProvider vimServiceProvider) {
        super(job, nextTransitionState, failToState);
        this.deleteOptions = deleteOptions;
        this.lunManager = lunManager;
        this.vimServiceProvider = vimServiceProvider;
    }

    /**
     * For example, Created and Editing both return true from canDelete, so either can move here.
     */
    public boolean isTransitionAllowed(JobStateBase previousState) {
        return previousState.canDelete();
    }

    public Health getHealth() {
        return Health.WARNING;
    }
    
    public String getHighLevelState() {
    	return HighLevelState.Deleting.toString();
    }

    @Override
    public void onBeforeDoRun() {
        UvraIScsiJob job = (UvraIScsiJob) getJob();
        job.setPersistedDeleteOptions(deleteOptions);
    }

    @Override
    public void onAfterDoRun() {
        UvraIScsiJob job = (UvraIScsiJob) getJob();
        job.delete();
    }
    
    @Override
    protected void setupRealizables(IJob genericJob) throws Exception {        
        UvraIScsiJob job = (UvraIScsiJob)genericJob;
        
        
        
        // Built from the VRA options' replica VM info and replica virtual network interfaces; used
        // by the disk builder, the connection, disk, LUN and VM steps.
        ReplicaConfiguration replicaConfiguration = new ReplicaConfiguration(
                job.getJobOptions().getVRAOptions().getReplicaVMInfo(),
                job.getJobOptions().getVRAOptions().getReplicaNetworkInterfaceInfo().getVirtualNetworkInterfaceInfo());
        DiskConfigurationProvider diskConfigurationProvider = new DiskConfigurationProvider(job.getVolumeOptions(), job.getLvmOptions());        
        CheckAttachedDisksBuilder checkAttachedDiskBuilder = new DefaultCheckAttachedDisksBuilder();

        
        JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
        LvraDiskBuilder jobDiskBuilder;
        try {
            // A construction failure is logged to the job log and rethrown unchecked before the
            // sequencer is cleared, so the previous step list stays as it was.
            jobDiskBuilder = new LvraDiskBuilder(vimServiceProvider, diskConfigurationProvider, replicaConfiguration, job.getJobLog(), checkAttachedDiskBuilder, job.getId(),  jobPersistentProvider);
        } catch (Exception e) {
            job.getJobLog().error("Unable to create jobDiskBuilder : " + e);
            throw new RuntimeException(e);
        }
        
        // Targets the address from the job's core connection options, while the management
        // provider below uses the target network id.
        CoreEngineProvider coreEngineProvider = new CoreEngineProvider(job.getServiceGateway(), job.getLocalCoreEngine(),
                job.getId(), job.getSourceAddress(), job.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress());
        ManagementServiceProvider managementServiceProvider = new ManagementServiceProvider(job.getServiceGateway(), 
                job.getId(), job.getSourceAddress(), job.getJobInfo().getTargetNetworkId());

        // MountHelper and Lvm each get their own DefaultCommandExecutorFactory; MountHelper logs
        // to job.getLog() while Lvm logs to the job log.
        MountHelper mountHelper = new MountHelper(job.getLog(), new DefaultCommandExecutorFactory());
        
        CommandExecutorFactory commandExecutorFactory = new DefaultCommandExecutorFactory();
        Lvm lvm = new LvmImpl(commandExecutorFactory, job.getJobLog());
        // Wraps this state's low-level states; the same instance goes to the connection,
        // replication set, disk mounter and VM steps.
        RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(getLowLevelStates());
        
        // Clearing first keeps a repeated setup from stacking duplicate delete steps on the
        // sequencer.
        getSequencer().clear();
        
        // Once failed over, no teardown of the connection, replica disks, LUNs or VM is scheduled here.
        if (!isFailedOver) {
            // Takes the target address from the core connection options and the bandwidth mode and
            // limit from the job's bandwidth options.
            CheckableRealizable connectionDeleter = new SourceToTargetConnection(job.getJobLog(),
                job.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress(), job.getSourceAddress(), job.getClusterOptions(),
                job.getMountsRoot(), jobDiskBuilder, job.getConnectionStartParameters(), coreEngineProvider,
                jobPersistentProvider, job.getJobOptions().getBandwidthOptions().getMode(),
                job.getJobOptions().getBandwidthOptions().getLimit(), replicaConfiguration, vimServiceProvider, realizableLowLevelprovider);
            getSequencer().delete(connectionDeleter);

            JobConnectionProvider jobConnectionProvider = new JobConnectionProvider(coreEngineProvider);
            // Uses a job connection provider layered on the same core engine provider, and passes
            // the source address and the "UVRA" tag.
            Realizable disconnectAndDiscard = new TargetReplicaState(coreEngineProvider, jobConnectionProvider,
                job.getJobLog(), job.getSourceAddress(), jobPersistentProvider, "UVRA");
            getSequencer().delete(disconnectAndDiscard);
            
            // Gets the workload's physical rules and the job type in addition to the shared
            // providers.
            Realizable replicationSetDeleter = new ReplicationSet(job.getJobLog(), job.getId(),
                    job.getMountsRoot(), jobPersistentProvider, coreEngineProvider,
                    managementServiceProvider, job.getJobOptions().getWorkload().getPhysicalRules(), job.getInfo().getJobType(),
                    vimServiceProvider, realizableLowLevelprovider);
            getSequencer().delete(replicationSetDeleter);
            
            // DiskMounter and LvraDeleteDiskManager both receive the DAO's atomic disk operation
            // service and the shared check-attached-disks builder.
            CheckableRealizable replicaDiskMounter = new DiskMounter(jobDiskBuilder,
                    job.getJobLog(), diskConfigurationProvider, job.getMountsRoot(),
                    mountHelper, realizableLowLevelprovider, job.getDao().getAtomicDiskOperationService(), checkAttachedDiskBuilder);
            getSequencer().delete(replicaDiskMounter);
            
            // Also receives the Lvm instance built above.
            Realizable lvraDiskDeleter = new LvraDeleteDiskManager(job.getDao().getAtomicDiskOperationService(), job.getId(), job.getJobLog(),
                    diskConfigurationProvider, vimServiceProvider, replicaConfiguration, jobDiskBuilder, checkAttachedDiskBuilder, lvm, jobPersistentProvider);
            getSequencer().delete(lvraDiskDeleter);

            
            // Gets the LUN manager injected through the constructor.
            Realizable lunAssigner = new AssignLun(lunManager,
                    jobDiskBuilder, job.getJobLog(), vimServiceProvider, replicaConfiguration, jobPersistentProvider);
            getSequencer().delete(lunAssigner);
            
            
            // isDeleteReplica is a nullable Boolean: null skips the VM step with a warning, true
            // schedules it, false only logs; the delete steps above are scheduled in all three
            // cases.
            if (deleteOptions.isDeleteReplica() == null) {
                log.warn("The delete options do not indicate whether the replica VM should be deleted or not.  To be safe, no attempt will be made to delete the Replica VM.  This situation can occur if the management service was restarted while the job was in the deleting state.");
            } else {
                // Unboxing is reached only after the null case was handled above.
                if (deleteOptions.isDeleteReplica()) {
                    // CreateVm is registered for deletion with the replica VM path from the VRA
                    // options and the job id.
                    Realizable vmDeleter = new CreateVm(job.getJobLog(),
                            replicaConfiguration, vimServiceProvider, job.getJobOptions().getVRAOptions().getReplicaVMInfo().getPath(), job.getId(),  realizableLowLevelprovider);
                    getSequencer().delete(vmDeleter);
                } else {
                    log.info("Replica VM will not be deleted.");
                }
            }
        }
    }

    public boolean isFailedOver() {
        return isFailedOver;
    }
    
    /**
     * Has effect only if called before setupRealizables, since the flag is read nowhere else.
     */
    public void setFailedOver(boolean isFailedOver) {
       this.isFailedOver = isFailedOver; 
    }

    public DeleteOptions getDeleteOptions() {
        return deleteOptions;
    }

    /**
     * Replaces the options that setupRealizables reads and that onBeforeDoRun stores on the job.
     */
    public void setDeleteOptions(DeleteOptions deleteOptions) {
        this.deleteOptions = deleteOptions;
    }
}
