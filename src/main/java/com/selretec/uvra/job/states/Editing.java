/*
 * Applies an edit to a UVRA iSCSI job by diffing the job's current options against the submitted
 * ones and scheduling only the work each change needs. onBeforeDoRun persists the job through its
 * DAO. setupRealizables then clears the sequencer, always adds an options-update step, and adds a
 * rename step when the name changed. Only if the source connection probe succeeds does it add
 * connection work: a teardown and rebuild when the target route or workload rules changed, or an
 * in-place engine connection update when compression, bandwidth, mirror or orphan settings
 * changed. The state reports warning health and permits edit, delete, failover, stop and pause.
 */
package com.selretec.uvra.job.states;

import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.selretec.job.IJob;
import com.selretec.job.domain.Event;
import com.selretec.job.domain.EventTuple;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.ManagementServiceProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.domain.SourceProbeHandler;
import com.selretec.uvra.domain.UvraDaoImpl;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.DefaultCheckAttachedDisksBuilder;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.realizables.CheckableRealizable;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.realizables.RenameJob;
import com.selretec.uvra.job.realizables.ReplicationSet;
import com.selretec.uvra.job.realizables.SourceToTargetConnection;
import com.selretec.uvra.job.realizables.UpdateEngineConnection;
import com.selretec.uvra.job.realizables.UpdateJobOptions;
import com.selretec.uvra.util.ContractDiffUtility;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;

public class Editing extends RealizableWorkState  {
    
    /**
     * The submitted options; the job's own options stay the baseline for the diff.
     */
    private JobOptions newJobOptions;
    /**
     * Reused across setups: findDifferences is run again each time, and isDifferent is then
     * queried by property path.
     */
    private ContractDiffUtility<JobOptions> diffUtility = new ContractDiffUtility<JobOptions>();

    /**
     * successState and failState go to the base constructor as the targets after the run.
     */
    public Editing(UvraIScsiJob job, JobOptions newJobOptions, JobStateBase successState, JobStateBase failState) {
        super(job, successState, failState);
        this.newJobOptions = newJobOptions;
    }

    @Override
    public void onBeforeDoRun() {
        persistJobOptions();
    }
    
    @Override
    protected void setupRealizables(IJob genericJob) {
        UvraIScsiJob job = (UvraIScsiJob)genericJob;
        
        // Clearing first keeps a repeated setup from stacking duplicate steps.
        getSequencer().clear();
        
        newJobOptions.setName(newJobOptions.getName());

        // Compares the options held by this state's job with the submitted ones; each isDifferent
        // call below checks one property path of that diff.
        diffUtility.findDifferences(((UvraIScsiJob)getJob()).getJobOptions(), newJobOptions);
        boolean connectionNeedsRebuild = false;
        boolean replicationRuleRebuild = false;
         
        boolean jobNameChanged = diffUtility.isDifferent("name");
        boolean compressionLevelSettingsChanged = diffUtility
                .isDifferent("coreConnectionoptions.connectionStartParameters.compressionLevel");
        boolean bandwidthOptionsChanged = diffUtility.isDifferent("bandwidthOptions");
        boolean mirrorOptionsChanged = diffUtility.isDifferent("coreConnectionOptions.ConnectionStartParameters.MirrorParameters");
        boolean orphanOptionsChanged = diffUtility.isDifferent("coreConnectionOptions.ConnectionStartParameters.Schedule.Orphans");
        boolean targetRouteChanged = diffUtility.isDifferent("coreConnectionOptions.targetAddress");
        boolean wanfailoverOptionChanged = diffUtility.isDifferent("vraOptions.isWANFailoverEnabled");
        boolean networkOptionsChanged = diffUtility.isDifferent("vraOptions.ReplicaNetworkInterfaceInfo");
        boolean workloadChanged = diffUtility.isDifferent("workload.physicalRules");

        // Fetched before the probe and used only by the in-place engine connection update.
        CoreEngine srcCoreEngine = job.getSourceCoreEngine();
        
        // Every change flag is handed over so the options update knows which parts changed.
        Realizable updateJobOptions = new UpdateJobOptions(job.getJobOptions(), newJobOptions, 
                job.getLog(), 
                jobNameChanged, compressionLevelSettingsChanged, bandwidthOptionsChanged, 
                mirrorOptionsChanged, orphanOptionsChanged, targetRouteChanged, wanfailoverOptionChanged,
                networkOptionsChanged, workloadChanged, false);
        
        getSequencer().build(updateJobOptions);
        // The rename step gets the new name and the job's persistent provider.
        if (jobNameChanged) {
            JobPersistentProvider jpp = new JobPersistentProvider(job);
            Realizable renameJob = new RenameJob(newJobOptions.getName(), job.getJobLog(), jpp);
            getSequencer().build(renameJob);
        }

        // A route change forces only a connection rebuild.
        if (targetRouteChanged) {
            connectionNeedsRebuild = true;
        }
        
        // A workload change forces both a connection rebuild and a replication set rebuild, since
        // the physical rules feed the replication set.
        if (workloadChanged) {
            connectionNeedsRebuild = true;
            replicationRuleRebuild = true;
        }
        
        /* 
         * If any engine connection setting has been changed then we have to update our running engine connection.
         */
        boolean needsUpdateEngineConnection = compressionLevelSettingsChanged || bandwidthOptionsChanged || mirrorOptionsChanged || orphanOptionsChanged;
        
        // If the probe returns any event other than ConnectionInfoSuccessful, no connection step
        // is added and only the options update and any rename remain.
        EventTuple sourceEventTuple = SourceProbeHandler.checkSourceConnectionStatus(job);
        if (sourceEventTuple.event == Event.ConnectionInfoSuccessful) {
            // The rebuild branch wins over the in-place update: for example, a route change plus a
            // bandwidth change schedules delete and rebuild only, while a bandwidth change alone
            // schedules UpdateEngineConnection.
            if (connectionNeedsRebuild) {
                job.getLog().info("edit job needs the connection to be rebuilt");
                
                // Wraps this state's low-level states; shared by the connection and replication
                // set steps.
                RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(getLowLevelStates());
                
                // configuration
                ReplicaConfiguration replicaConfiguration = new ReplicaConfiguration(
                        job.getJobOptions().getVRAOptions().getReplicaVMInfo(),
                        job.getJobOptions().getVRAOptions().getReplicaNetworkInterfaceInfo().getVirtualNetworkInterfaceInfo());
                // Expects at least one other-server network id, because get(0) throws on an empty
                // list; the host name and gateways come from the job and its DAO.
                VimServiceProvider vimServiceProvider = new VimServiceProvider(job.getId(), job.getInfo().getOtherServerNetworkIds().getString().get(0), job.getJobOptions().getVRAOptions().getReplicaESXHostName(), job.getDao().getVimGateway(), job.getApplianceUuid(), job.getDao().getVimProxyFactory());
                DiskConfigurationProvider diskConfigurationProvider = new DiskConfigurationProvider(job.getVolumeOptions(), job.getLvmOptions());
                CheckAttachedDisksBuilder checkAttachedDisksBuilder = new DefaultCheckAttachedDisksBuilder();
                JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
                
                LvraDiskBuilder jobDiskBuilder;
                try {
                    jobDiskBuilder = new LvraDiskBuilder(vimServiceProvider, diskConfigurationProvider, replicaConfiguration, job.getJobLog(), checkAttachedDisksBuilder, job.getId(), jobPersistentProvider);
                } catch (Exception e) {
                    job.getJobLog().error("Unable to create jobDiskBuilder : " + e);
                    throw new RuntimeException(e);
                }
                
                // The core engine provider targets the address from the job info options, while
                // the connection steps below are given the appliance address.
                CoreEngineProvider coreEngineProvider = new CoreEngineProvider(job.getServiceGateway(), job.getLocalCoreEngine(),
                        job.getId(), job.getSourceAddress(), job.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress());

                // delete the existing connection first
                CheckableRealizable connectionDeleter = new SourceToTargetConnection(job.getJobLog(), 
                        job.getApplianceAddress(), job.getSourceAddress(), job.getClusterOptions(), 
                        job.getMountsRoot(), jobDiskBuilder, job.getConnectionStartParameters(),
                        coreEngineProvider, jobPersistentProvider, job.getJobOptions().getBandwidthOptions().getMode(), 
                        job.getJobOptions().getBandwidthOptions().getLimit(), replicaConfiguration, vimServiceProvider, realizableLowLevelprovider);
                // Registered for deletion before any build, so the old connection is queued ahead
                // of the replication set and the new connection.
                getSequencer().delete(connectionDeleter);

                if (replicationRuleRebuild) {
                    // This management provider is given the appliance address rather than a target
                    // network id.
                    ManagementServiceProvider managementServiceProvider = new ManagementServiceProvider(job.getServiceGateway(), 
                            job.getId(), job.getSourceAddress(), job.getApplianceAddress());

                    // delete and recreate the replication set
                    Realizable repsetDeleter = new ReplicationSet(job.getJobLog(), job.getId(),
                            job.getMountsRoot(), jobPersistentProvider, coreEngineProvider,
                            managementServiceProvider, job.getJobOptions().getWorkload().getPhysicalRules(), 
                            job.getInfo().getJobType(), vimServiceProvider, realizableLowLevelprovider);
                    getSequencer().delete(repsetDeleter);

                    // A second instance with the same arguments as the deleter, registered for
                    // build so the set is recreated after it is removed.
                    Realizable repsetCreator = new ReplicationSet(job.getJobLog(), job.getId(),
                        job.getMountsRoot(), jobPersistentProvider, coreEngineProvider,
                        managementServiceProvider, job.getJobOptions().getWorkload().getPhysicalRules(), 
                        job.getInfo().getJobType(), vimServiceProvider, realizableLowLevelprovider);
                    getSequencer().build(repsetCreator);
                }
                
                // rebuild the connection if needed
                CheckableRealizable connectionCreator = new SourceToTargetConnection(job.getJobLog(), 
                        job.getApplianceAddress(), job.getSourceAddress(), job.getClusterOptions(), 
                        job.getMountsRoot(), jobDiskBuilder, job.getConnectionStartParameters(),
                        coreEngineProvider, jobPersistentProvider, job.getJobOptions().getBandwidthOptions().getMode(), 
                        job.getJobOptions().getBandwidthOptions().getLimit(), replicaConfiguration, vimServiceProvider, realizableLowLevelprovider);
                // A separate instance with the same arguments as the deleter, registered through
                // buildIfNeeded rather than build.
                getSequencer().buildIfNeeded(connectionCreator);
            } else if (needsUpdateEngineConnection) {
                try {
                    JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
                    // The connection GUID comes from the identifiers persisted for the job.
                    ConnectionIdentifiers ci = jobPersistentProvider.getConnectionIdentifiers();
                    // Uses the source core engine and this state's log, not the job log, plus the
                    // four engine-setting change flags.
                    UpdateEngineConnection updateEngineConnection = 
                        new UpdateEngineConnection(ci.getConnectionGuid(), job.getJobOptions(), 
                                srcCoreEngine, log, compressionLevelSettingsChanged, bandwidthOptionsChanged, 
                                mirrorOptionsChanged, orphanOptionsChanged 
                        );
                    getSequencer().build(updateEngineConnection);
                } catch (Exception e) {
                    // Setup aborts here with an unchecked exception, while the options-update and
                    // any rename step remain on the sequencer.
                    log.error("Unable to get the job connection guid");
                    throw new RuntimeException(e);
                }
            }
        }
    }
    
    private void persistJobOptions() {
        // Any checked exception from the DAO is wrapped in a RuntimeException.
        try {
            UvraDaoImpl uvraDao = ((UvraIScsiJob)getJob()).getDao();
            uvraDao.persistJob((UvraIScsiJob)getJob());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public Health getHealth() {
        // An edit in progress is reported as a warning.
        return Health.WARNING;
    }
    
    public String getHighLevelState() {
    	return HighLevelState.Editing.toString();
    }
    
    public boolean canEdit() {
        // Edit, delete, failover, stop and pause are all permitted while editing.
        return true;
    }

    public boolean canDelete() {
        return true;
    }

    public boolean canFailover() {
        return true;
    }
    
    public boolean canStop() {
        return true;
    }
    
    public boolean canPause() {
        return true;
    }
}
