/*
 * Builds, restores, persists and tears down UvraIScsiJob instances, and hands each job this object
 * so it can reach the injected services. createJob builds a job from CreateOptions after the LVM
 * configurator rewrites its options, while getJob rebuilds one from a persisted JobInfoRoot. Both
 * go through initializeJob, which opens a per-job log only in PUBLISH mode and always starts a
 * JobStateDriver run loop. setInitialState enqueues on that driver, so it needs initializeJob to
 * have run first. deleteJob undoes this setup, and the remaining methods expose collaborators or
 * create .NET proxies to the source machine.
 */
package com.selretec.uvra.domain;

import com.doubletake.common.contract.managmentservice.IManagementService;
import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.annotations.ManagementLicense;
import com.selretec.common.configuration.RuntimeTestConfiguration;
import com.selretec.common.licensing.LicensingService;
import com.selretec.common.proxy.ServiceGateway;
import com.selretec.common.utils.HostInfo;
import com.selretec.common.utils.MachineGuid;
import com.selretec.common.utils.job.JobTypeNames;
import com.selretec.common.utils.persistence.JobInfoRoot;
import com.selretec.common.utils.persistence.PersistenceBuilder;
import com.selretec.common.utils.persistence.PersistenceSource;
import com.selretec.credential.CredentialService;
import com.selretec.job.JobCache;
import com.selretec.job.log.LogReaderBuilder;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.states.DeletingFailed;
import com.selretec.job.states.FailedOver;
import com.selretec.job.states.FailingOverFailed;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobErrorStopped;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.JobStateDriver;
import com.selretec.job.states.ProvisioningFailed;
import com.selretec.job.states.StartingFailed;
import com.selretec.job.states.Stopped;
import com.selretec.linuxmanagement.engine.CoreEngineLocal;
import com.selretec.utils.logging.ILoggingManager;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.job.LunManager;
import com.selretec.uvra.job.LvmConfigurator;
import com.selretec.uvra.job.PersistedInformation;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.VimServiceGateway;
import com.selretec.uvra.job.atomicoperations.AtomicDiskOperationsService;
import com.selretec.uvra.job.states.Created;
import com.selretec.uvra.job.states.Deleting;
import com.selretec.uvra.job.states.FailoverFailedCredentialExpired;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.MachineInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.DeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobPersistedState;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;
import org.datacontract.schemas._2004._07.doubletake_jobs.VRAOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization.VirtualizationConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ArrayOfUVRAVolumePersistedState;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ArrayOfVolumeOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ReplicaVMInfo;

import uvra.contract.jobs.doubletake.UVRAPersistedState;

public class UvraDaoImpl
{
    /**
     * Static logger for DAO-level messages, separate from the per-job logs that logManager creates
     * in initializeJob and renameLogFile.
     */
    private static Log log = LoggingManager.getStaticLogger(UvraDaoImpl.class);

    /**
     * Only PUBLISH gets a per-job log file and log reader in initializeJob. Only UNIT_TEST skips
     * reading connection addresses in setupJobRuntime, so NO_PUBLISH still needs full credentials.
     */
    public enum CreationMode { PUBLISH, NO_PUBLISH, UNIT_TEST }

    @Inject
    private ILoggingManager logManager;
    @Inject
    private ServiceGateway gateway;
    @Inject
    private CoreEngineLocal coreEngineService;
    @Inject
    LunManager lunManager;
    @Inject
    VimServiceGateway vimGateway;
    @Inject
    VimProxyFactory vimProxyFactory;
    @Inject
    private HostInfo hostInfo;
    @Inject
    private PersistenceBuilder persistenceBuilder;
    @Inject @ManagementLicense
    private LicensingService applianceLicenseService;
    @Inject
    private LogReaderBuilder logReaderBuilder;
    @Inject
    LvmConfigurator lvmConfigurator;
    @Inject
    MachineGuid machineGuid;
    @Inject
    AtomicDiskOperationsService atomicDiskOperationService;

    @Inject
    JobCache jobCache;

    @Inject
    CredentialService credentialService;
    
    @Inject
    RuntimeTestConfiguration runtimeTestConfiguration;

    /**
     * The host's BIOS GUID, which initializeJob copies into every job as its appliance UUID.
     */
    public String getApplianceUuid()
    {
        return hostInfo.getBiosGuid().getValue();
    }
    
    public AtomicDiskOperationsService getAtomicDiskOperationService()
    {
        return atomicDiskOperationService;
    }
    
    public VimServiceGateway getVimGateway()
    {
        return vimGateway;
    }
    
    public VimProxyFactory getVimProxyFactory()
    {
        return vimProxyFactory;
    }

    public LunManager getLunManager()
    {
        return lunManager;
    }

    public void setLvmConfigurator(LvmConfigurator lvmConfigurator)
    {
        this.lvmConfigurator = lvmConfigurator;
    }

    /**
     * Each job gets its own file; for example, job id "42" maps to "Job42.xml".
     */
    public String getPersistentFileName(String jobId)
    {
        return "Job" + jobId + ".xml";
    }

    public PersistenceSource<JobInfoRoot> getPersistenceSource(String jobId)
    {
        return persistenceBuilder.buildSource(getPersistentFileName(jobId));
    }

    /**
     * Stores the delete options next to the job info so that, after a restart, the Deleting branch
     * of setInitialState can read them back through getPersistedDeleteOptions.
     */
    public void persistJob(UvraIScsiJob job)
    {
        JobInfoRoot root = new JobInfoRoot();
        root.setJobInfo(job.getInfo().getJobInfo());
        root.setDeleteOptions(job.getPersistedDeleteOptions());
        getPersistenceSource(job.getId()).persist(root);
    }

    public void unpersistJob(UvraIScsiJob job)
    {
        getPersistenceSource(job.getId()).unpersist();
    }

    public boolean isLicenseValid()
    {
        return applianceLicenseService.isLicenseValid();
    }

    /**
     * Rewrites the options in place in a fixed order: exclusion by rule, rounding of desired
     * sizes, then inclusion of physical volumes. createJob calls this before attaching the
     * options, so the job keeps the rewritten values.
     */
    public void preProcessJobOptions(JobOptions jobOptions)
    {
        lvmConfigurator.excludeVolumesInCaseExcludedByRule(jobOptions);
        lvmConfigurator.modifyOptionsDesiredSizeToRounded(jobOptions);
        lvmConfigurator.modifyLVMOptionsToIncludePhysicalVolume(jobOptions);
    }

    public UvraIScsiJob createJob(CreateOptions createOptions, CreationMode creationMode)
        throws Exception
    {
        // A new job starts with empty PersistedInformation; the job type and target id set below
        // mark it as an LVRA job for this machine.
        UvraIScsiJob job = new UvraIScsiJob(runtimeTestConfiguration, new PersistedInformation(), lunManager);
        job.setCreationMode(creationMode);
        preProcessJobOptions(createOptions.getJobOptions());
        job.getInfo().getJobInfo().setOptions(createOptions.getJobOptions());
        job.getInfo().getJobInfo().setJobType(JobTypeNames.LVRAJOBTYPE.value());
        // The target id is this machine's GUID, not the appliance BIOS GUID used in initializeJob.
        job.getInfo().getJobInfo().setTargetUniqueId(machineGuid.getMachineGuid().getValue());
        // initializeJob runs before setupJobRuntime, so the log is open and the state driver is
        // running before the connection addresses are set.
        initializeJob(job);
        setupJobRuntime(createOptions, job);
        return job;
    }
    
    void setupJobRuntime(CreateOptions createOptions, UvraIScsiJob job) throws Exception
    {
        // Outside UNIT_TEST, the credentials must hold source, target and at least one service
        // connection parameter; otherwise the get(0) call below throws.
        if (CreationMode.UNIT_TEST != job.getCreationMode())
        {
            JobCredentials jobCredentials = createOptions.getJobCredentials();
            job.setSourceAddress(jobCredentials.getSourceConnectionParameters().getAddress());
            job.setApplianceAddress(jobCredentials.getTargetConnectionParameters().getAddress());
            // The VIM address comes from the first service connection parameter, and any later
            // entries are ignored.
            job.setVimAddress(jobCredentials.getOtherConnectionParameters().getServiceConnectionParameters().get(0).getAddress());
        }
    }

    /**
     * Builds a JobInfo whose nested options, status and persisted-state objects are all non-null.
     * The network id list gets one placeholder entry so that index 0 exists for callers such as
     * the Deleting branch of setInitialState.
     */
    public static JobInfo blankJobInfo()
    {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setOptions(new JobOptions());
        jobInfo.setStatus(new JobStatus());
        jobInfo.getOptions().setVRAOptions(new VRAOptions());
        jobInfo.getOptions().getVRAOptions().setVolumes(new ArrayOfVolumeOptions());
        jobInfo.getOptions().getVRAOptions().setReplicaVMInfo(new ReplicaVMInfo());
        jobInfo.setOtherServerNetworkIds(new ArrayOfstring());
        jobInfo.getOtherServerNetworkIds().getString().add("");
        jobInfo.setJobPersistedState(new JobPersistedState());
        jobInfo.getJobPersistedState().setUVRAPersistedState(new UVRAPersistedState());
        jobInfo.getJobPersistedState().getUVRAPersistedState().setVolumePersistedState(new ArrayOfUVRAVolumePersistedState());
        jobInfo.getJobPersistedState().getUVRAPersistedState().setVRAVirtualizationConnectionInfo(new VirtualizationConnectionInfo());
        jobInfo.getJobPersistedState().getUVRAPersistedState().setSourceMachineInfo(new MachineInfo());
        return jobInfo;
    }

    /**
     * Rebuilds a job from its persisted root. Restored jobs are always PUBLISH, so they get a log
     * file and a log reader again.
     */
    public UvraIScsiJob getJob(JobInfoRoot jobInfoRoot)
    {
        UvraIScsiJob job = new UvraIScsiJob(runtimeTestConfiguration, new PersistedInformation(), lunManager);
        job.setCreationMode(CreationMode.PUBLISH);
        job.setJobInfo(jobInfoRoot.getJobInfo());
        initializeJob(job);

        return job;
    }

    /**
     * Links the job back to this object and sets its appliance UUID. In PUBLISH mode it opens the
     * job log, and in every mode it starts the state driver.
     */
    public void initializeJob(UvraIScsiJob job)
    {
        job.setDao(this);
        job.setApplianceUuid(getApplianceUuid());
        if (job.getCreationMode() == CreationMode.PUBLISH)
        {
            try
            {
                // The three-argument URI constructor quotes characters that are not legal in a
                // URI. For example, the name "my job" becomes "my%20job" and the log file becomes
                // "<id>(my%20job).log".
                URI uri = new URI(null, job.getName(), null);
                String encodedJobName = uri.toString();
                String logFileName = job.getId() + "(" + encodedJobName + ").log";

                UvraDaoImpl.log.info("Created job log file " + logFileName);
                Log log = logManager.createLog(logFileName, job.getId());
                job.setLog(log);
                // The log reader is built over the same file name the log writes to. If encoding
                // fails, none of this runs and the job keeps a null log.
                logReaderBuilder.buildLogReader(job, logFileName);
            }
            catch (URISyntaxException e)
            {
                UvraDaoImpl.log.error("Error in url encoding the job file name name:" + job.getName() + " message:" + e.getMessage());
            }

        }

        // The driver starts even when no log was created, such as in NO_PUBLISH or UNIT_TEST mode
        // or after an encoding failure.
        addJobStateDriver(job);
    }

    /**
     * Closes the log registered under the job id and opens a new one under the encoded new name,
     * then points the log reader at it. If encoding fails, nothing is closed and the old log stays
     * in use.
     */
    public void renameLogFile(UvraIScsiJob job, String newJobName)
    {
        try
        {
            URI uri = new URI(null, newJobName, null);
            String encodedJobName = uri.toString();
            String logFileName = job.getId() + "(" + encodedJobName + ").log";
            logManager.closeLog(job.getId());
            Log log = logManager.createLog(logFileName, job.getId());
            job.setLog(log);
            logReaderBuilder.buildLogReader(job, logFileName);
            // Logged to the new per-job log, not the static logger.
            log.info("Renamed job log file " + logFileName);
        }
        catch (URISyntaxException e)
        {
            UvraDaoImpl.log.error("Error in url encoding the job file name : "+ newJobName + " message:" + e.getMessage());
        }
    }

    /**
     * Links driver and job in both directions before starting the loop, so the loop already has
     * its job when it runs.
     */
    public void addJobStateDriver(UvraIScsiJob job)
    {
        JobStateDriver driver = new JobStateDriver();
        driver.setJob(job);
        job.setStateDriver(driver);
        driver.startRunLoop();
    }

    /**
     * Removes the persisted file, closes the log if one exists, stops the run loop, then drops the
     * job from the cache and removes its stored credentials.
     */
    public void deleteJob(UvraIScsiJob job)
    {
        unpersistJob(job);
        // The log can be null for non-PUBLISH jobs or after a name-encoding failure in
        // initializeJob.
        if (job.getLog() != null)
            logManager.closeLog(job.getId());
        job.getStateDriver().stopRunLoop();
        jobCache.removeJobFromCache(job);
        credentialService.removeCredentialsOfJob(job.getId());
    }

    /**
     * Maps the persisted high-level state name to the state a restored job resumes in, then
     * enqueues it on the running driver. Most branches clear needsToBeReconstituted. Stopping,
     * Stopped and EngineServiceError leave the flag as it is. Any unmatched name sets the flag and
     * resumes as Stopped.
     */
    public void setInitialState(UvraIScsiJob job)
    {
        JobStateBase reconstitutedState;

        // Both Stopping and Stopped resume as Stopped.
        if (HighLevelState.Stopping.name().equals(job.getPersistedJobState().getHighLevel())
                || HighLevelState.Stopped.name().equals(job.getPersistedJobState().getHighLevel()))
        {
            job.getLog().info("Job " + job.getName() + " was previously stopped.");
            reconstitutedState = new Stopped(job);
        }
        else if (HighLevelState.FailedOver.name().equals(job.getPersistedJobState().getHighLevel()))
        {
            job.setNeedsToBeReconstituted(false);
            reconstitutedState = new FailedOver(job);
        }
        else if (HighLevelState.Created.name().equals(job.getPersistedJobState().getHighLevel()))
        {
            job.setNeedsToBeReconstituted(false);
            reconstitutedState = new Created(job);
        }
        else if (HighLevelState.Deleting.name().equals(job.getPersistedJobState().getHighLevel()))
        {
            job.setNeedsToBeReconstituted(false);
            // The provider is built from the first other-server network id and the replica ESX
            // host name stored in the job options.
            VimServiceProvider vimServiceProvider = new VimServiceProvider(job.getId(),
                                                                           job.getInfo().getOtherServerNetworkIds().getString().get(0),
                                                                           job.getJobOptions().getVRAOptions().getReplicaESXHostName(),
                                                                           job.getDao().getVimGateway(),
                                                                           job.getApplianceUuid(),
                                                                           job.getDao().getVimProxyFactory());
            DeleteOptions deleteOptions = job.getPersistedDeleteOptions();
            // If no delete options were persisted, a default DeleteOptions is used so the resumed
            // deletion can still run.
            if (deleteOptions == null)
            {
                deleteOptions = new DeleteOptions();
            }
            // The resumed deletion has no success state
            JobStateBase successState = null;
            // On failure, the resumed deletion moves to DeletingFailed.
            JobStateBase failState = new DeletingFailed(job);
            reconstitutedState = new Deleting(job, successState, failState, deleteOptions, lunManager, vimServiceProvider);
        }
        else if (HighLevelState.EngineServiceError.name().equals(job.getPersistedJobState().getHighLevel()))
        {
            reconstitutedState = new JobErrorStopped(job);
        }
        else if (HighLevelState.FailoverFailed.name().equals(job
            .getPersistedJobState()
            .getHighLevel()))
        {
            try
            {
                // Used as a probe: if obtaining the VIM service throws any exception, the job
                // resumes in FailoverFailedCredentialExpired instead of FailingOverFailed.
                job.getVimService();
                job.setNeedsToBeReconstituted(false);
                reconstitutedState = new FailingOverFailed(job);
                // Copies the error low-level states recorded in the persisted status onto the
                // restored state.
                job
                    .getStateDriver()
                    .addErrorExtendedLowLevelStatesFromJobStatus(job.getJobInfo().getStatus(), reconstitutedState);
            }
            catch (Exception e)
            {
                job.setNeedsToBeReconstituted(false);
                reconstitutedState = new FailoverFailedCredentialExpired(job);
            }
        }
        else if (HighLevelState.Provisioning.name().equals(job.getPersistedJobState().getHighLevel())
            && Health.ERROR.name().equals(job.getJobInfo().getStatus().getHealth().toString()))
        {
            // Provisioning counts as failed only when the persisted health is ERROR. For example,
            // Provisioning with any other health falls through to the final branch and resumes as
            // Stopped with reconstitution needed.
            job.setNeedsToBeReconstituted(false);
            reconstitutedState = new ProvisioningFailed(job);
            job
                .getStateDriver()
                .addErrorExtendedLowLevelStatesFromJobStatus(job.getJobInfo().getStatus(), reconstitutedState);
        }
        else if (HighLevelState.Starting.name().equals(job.getPersistedJobState().getHighLevel())
            && Health.ERROR.name().equals(job.getJobInfo().getStatus().getHealth().toString()))
        {
            // The same ERROR-health rule as Provisioning applies here, resuming in StartingFailed.
            job.setNeedsToBeReconstituted(false);
            reconstitutedState = new StartingFailed(job);
            job
                .getStateDriver()
                .addErrorExtendedLowLevelStatesFromJobStatus(job.getJobInfo().getStatus(), reconstitutedState);
        }
        else
        {
            // Any other persisted state, including Starting or Provisioning without ERROR health,
            // resumes as Stopped and is flagged for reconstitution.
            job.setNeedsToBeReconstituted(true);
            reconstitutedState = new Stopped(job);
        }

        job.getStateDriver().enqueueStateTransition(reconstitutedState);
    }

    public ILoggingManager getLogManager()
    {
        return logManager;
    }

    public void setLogManager(ILoggingManager logManager)
    {
        this.logManager = logManager;
    }

    /**
     * Creates a .NET proxy with the role "source" on each call; nothing is cached here.
     */
    public IManagementService getSourceManagementService(String id, String address)
    {
        return getServiceGateway().createDotNetProxy(IManagementService.class,
                id,
                address,
                "source");
    }

    public CoreEngine getSourceCoreEngine(String id, String address)
    {
        return getServiceGateway().createDotNetProxy(CoreEngine.class, id, address, "source");
    }

    public CoreEngineLocal getLocalCoreEngine()
    {
        return coreEngineService;
    }

    public ServiceGateway getServiceGateway()
    {
        return gateway;
    }

    /**
     * Builds a new source CoreEngine proxy and returns the connection list from getAllConnections.
     * Faults from that call reach the caller.
     */
    public List<ConnectionInfo> getConnectionInfos(String id, String sourceAddress)
        throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage
    {
        return getSourceCoreEngine(id, sourceAddress).getAllConnections().getConnectionInfo();
    }

    public void setMachineGuid(MachineGuid machineGuid)
    {
        this.machineGuid = machineGuid;
    }

    public void setHostInfo(HostInfo hostInfo)
    {
        this.hostInfo = hostInfo;
    }
}
