package com.selretec.fullserver.domain;

import com.doubletake.common.contract.managmentservice.IManagementService;
import com.doubletake.core.contract.systemstateoperations.CoreSystemState;
import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage;
import com.doubletake.jobs.contract.jobmanageroperations.IJobManager;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.annotations.Logs;
import com.selretec.annotations.ManagementLicense;
import com.selretec.annotations.State;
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
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.job.states.Created;
import com.selretec.fullserver.job.states.Deleting;
import com.selretec.fullserver.job.states.FullServerRestoreFailed;
import com.selretec.fullserver.job.states.FullServerReversed;
import com.selretec.fullserver.job.states.Protecting;
import com.selretec.fullserver.job.states.Starting;
import com.selretec.job.JobCache;
import com.selretec.job.log.LogReaderBuilder;
import com.selretec.job.scripting.JobEventScripts;
import com.selretec.job.states.CoreConnectionDetailsFactory;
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
import com.selretec.ssm.api.ISSM;
import com.selretec.utils.logging.ILoggingManager;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.domain.VimProxyFactory;
import com.selretec.uvra.job.LunManager;
import com.selretec.uvra.job.LvmConfigurator;
import com.selretec.uvra.job.PersistedInformation;
import com.selretec.uvra.job.VimServiceGateway;
import com.selretec.uvra.job.atomicoperations.AtomicDiskOperationsService;

import fullserver.contract.jobs.doubletake.FullServerPersistedState;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.MachineInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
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

/**
 * The dao helper class for the full server failover job.
 * 
 * 
 */
public class FullServerDaoImpl {

    @Inject
    LvmConfigurator lvmConfigurator;

    @Inject
    MachineGuid machineGuid;

    @Inject
    VimServiceGateway vimGateway;

    @Inject
    private ServiceGateway gateway;

    @Inject
    AtomicDiskOperationsService atomicDiskOperationService;

    @Inject
    private CoreEngineLocal coreEngineService;

    @Inject
    @ManagementLicense
    private LicensingService applianceLicenseService;

    @Inject
    LunManager lunManager;

    @Inject
    ISSM ssmModule;

    @Inject
    JobCache jobCache;

    @Inject
    CredentialService credentialService;

    @Inject
    @State
    File libDir;

    @Inject
    CoreConnectionDetailsFactory coreConnectionDetailsFactory;

    @Inject
    RuntimeTestConfiguration runtimeTestConfiguration;

    @Inject
    @Logs
    File logDir;

    /**
     * Injected VimProxyFactory that creates VimProxy objects.
     */
    @Inject
    VimProxyFactory vimProxyFactory;

    @Inject
    private ILoggingManager logManager;

    @Inject
    private LogReaderBuilder logReaderBuilder;

    @Inject
    private PersistenceBuilder persistenceBuilder;
    @Inject
    private HostInfo hostInfo;

    /**
     * Get CoreConnectionDetailsFactory.
     * 
     * @return CoreConnectionDetailsFactory
     */
    public CoreConnectionDetailsFactory getCoreConnectionDetailsFactory() {
        return coreConnectionDetailsFactory;
    }

    /**
     * @return the libDir
     */
    public File getLibDir() {
        return libDir;
    }

    /**
     * @return the logDir
     */
    public File getLogDir() {
        return logDir;
    }

    /**
     * @return the ssmModule
     */
    public ISSM getSSMModule() {
        return ssmModule;
    }

    /**
     * Gets the source system state proxy to the .net WCF service.
     * 
     * @param jobId
     *            the job id to be used as a key.
     * @param source
     * @return the proxy of the source system state service.
     */
    public CoreSystemState getSourceCoreSystemStateService(
            final String jobId, final String source) {
        // Same proxy as getSourceSystemState. Each proxy is created for the given job id and
        // source address with the role "source".
        return getServiceGateway().createDotNetProxy(CoreSystemState.class,
                jobId, source, "source");
    }

    /**
     * @return the vimGateway
     */
    public VimServiceGateway getVimGateway() {
        return vimGateway;
    }

    /**
     * @return the vimProxyFactory
     */
    public VimProxyFactory getVimProxyFactory() {
        return vimProxyFactory;
    }

    private static Log log = LoggingManager
            .getStaticLogger(FullServerDaoImpl.class);

    /**
     * The mode in which the job is being created.
     * 
     */
    public static enum CreationMode {

        /**
         * The job is being created in the real production mode.
         */
        PUBLISH,

        /**
         * The job is being created in a manually created scenario where no log
         * is to be published.
         */
        NO_PUBLISH,

        /**
         * The job is being created in Unit test scenario.
         */
        UNIT_TEST
    };

    /**
     * Get the atomic disk operations service.
     * 
     * @return the atomic disk operations service
     */
    public AtomicDiskOperationsService getAtomicDiskOperationService() {
        return atomicDiskOperationService;
    }

    /**
     * Whether the appliance license is valid.
     * 
     * @return boolean
     */
    public boolean isLicenseValid() {
        return applianceLicenseService.isLicenseValid();
    }

    /**
     * Create the job with specified options.
     * 
     * @param createOptions
     *            the provided options
     * @param creationMode
     *            the mode in which the job creation is happening
     * 
     * @return the newly created job
     */
    public FullServerJob createJob(final CreateOptions createOptions,
            final CreationMode creationMode) throws Exception {

        // create a new Job with a new job id
        final FullServerJob job = new FullServerJob(runtimeTestConfiguration,
                new PersistedInformation());
        // The job id is the GUID generated by the job itself.
        job.getJobInfo().setId(job.getIdAsGuid());
        job.setCreationMode(creationMode);
        job.getInfo().getJobInfo().setOptions(createOptions.getJobOptions());
        job.getInfo()
                .getJobInfo()
                .setJobType(
                        JobTypeNames.LINUXFULLSERVERFAILOVERJOBTYPE.value());

        job.getInfo().getJobInfo()
                .setTargetUniqueId(machineGuid.getMachineGuid().getValue());

        // initializeJob is also used when a persisted job is reloaded. It starts the state
        // driver's run loop, so the driver is already running before the options and addresses
        // below are set and before the first save.
        initializeJob(job);

        // Copies the system state and full server failover options onto the job's options after
        // initializeJob has run.
        job.getInfo()
                .getJobOptions()
                .setSystemStateOptions(
                        createOptions.getJobOptions()
                                .getSystemStateOptions());

        job.getInfo()
                .getJobOptions()
                .setFullServerFailoverOptions(
                        createOptions.getJobOptions()
                                .getFullServerFailoverOptions());

        // set setSourceAddress and setApplianceAddress of the job runtime
        setupJobRuntime(createOptions, job);

        // save the job
        job.save();

        // By this point the job has been saved to its XML file.
        return job;
    }

    /**
     * Initialize an existing job to be loaded from persistence on service
     * restart.
     * 
     * @param job
     *            the existing job
     */
    public void initializeJob(final FullServerJob job) {
        // set the objects that do not get de-serialized
        job.setDao(this);
        // This is the host's BIOS GUID, not the machine GUID that createJob stores as the target
        // unique id.
        job.setApplianceUuid(getApplianceUuid());

        // Only PUBLISH jobs get a log file, a log reader and a job log. NO_PUBLISH and UNIT_TEST
        // jobs get none here, which is why deleteJob checks the job log for null.
        if (job.getCreationMode() == CreationMode.PUBLISH) {
            try {
                // A URI built from only a scheme-specific part percent-encodes characters that are
                // not legal there. For example, a job named "my job" with id "abc" gets the log
                // file "abc(my%20job).log".
                java.net.URI uri = new java.net.URI(null, job.getName(), null);
                final String encodedJobName = uri.toString();
                final String logFileName = getJobLogName(job, encodedJobName);
                // This uses the static class logger. The job's own log declared next is scoped to
                // this try block, so the catch below also writes to the class logger.
                log.info("Created job log file " + logFileName);
                final Log log = logManager.createLog(logFileName, job.getId());
                job.setLog(log);
                // The log and its reader are registered under the same file name, derived from the
                // job id and the encoded name.
                logReaderBuilder.buildLogReader(job, logFileName);
                // The failover monitor finds the job's event scripts by its id.
                CreateOptions scriptOptions = new CreateOptions();
                scriptOptions.setJobOptions(job.getJobInfo().getOptions());
                new JobEventScripts(job.getId(), libDir.getPath(), null, scriptOptions, log, false).saveAllScripts();

            } catch (URISyntaxException e) {
                // If encoding fails the job has no job log, but the state driver below is still
                // added.
                log.error("Error in url encoding the job file name name:"
                        + job.getName() + " message:" + e.getMessage());
            }
        }
        // add a new state driver
        addJobStateDriver(job);
    }

    private String getJobLogName(final FullServerJob job,
            final String encodedJobName) {
        // Also records the name on the job, so calling this has a side effect.
        final String logFileName = job.getId() + "(" + encodedJobName + ").log";
        job.setJobLogName(logFileName);
        return logFileName;
    }

    private void addJobStateDriver(final FullServerJob job) {
        // add a new state driver
        final JobStateDriver driver = new JobStateDriver();
        // The driver and the job reference each other before the run loop starts. No state is
        // enqueued here; setInitialState does that.
        driver.setJob(job);
        job.setStateDriver(driver);

        // Start the run loop for these jobs which are under control.
        driver.startRunLoop();
    }

    /**
     * Returns the appliance UUID.
     * 
     * @return String : appliance UUID.
     */
    public String getApplianceUuid() {
        return this.hostInfo.getBiosGuid().getValue();
    }

    /**
     * Create blank jobInfo.
     * 
     * @return the jobInfo.
     */
    public static JobInfo blankJobInfo() {
        // Creates every nested object the setters below reach, so callers can chain getters on the
        // result without null checks. The arrays start empty.
        final JobInfo jobInfo = new JobInfo();
        jobInfo.setOptions(new JobOptions());
        jobInfo.setStatus(new JobStatus());
        jobInfo.getOptions().setVRAOptions(new VRAOptions());
        jobInfo.getOptions().getVRAOptions()
                .setVolumes(new ArrayOfVolumeOptions());
        jobInfo.getOptions().getVRAOptions()
                .setReplicaVMInfo(new ReplicaVMInfo());
        jobInfo.setOtherServerNetworkIds(new ArrayOfstring());
        jobInfo.setJobPersistedState(new JobPersistedState());
        jobInfo.getJobPersistedState().setUVRAPersistedState(
                new UVRAPersistedState());
        jobInfo.getJobPersistedState().getUVRAPersistedState()
                .setVolumePersistedState(new ArrayOfUVRAVolumePersistedState());
        jobInfo.getJobPersistedState()
                .getUVRAPersistedState()
                .setVRAVirtualizationConnectionInfo(
                        new VirtualizationConnectionInfo());
        jobInfo.getJobPersistedState().getUVRAPersistedState()
                .setSourceMachineInfo(new MachineInfo());
        jobInfo.getJobPersistedState().setFullServerPersistedState(
                new FullServerPersistedState());
        return jobInfo;
    }

    /**
     * Set the JobRuntime with source and appliance connection parameters based
     * on the CreateOptions.
     * 
     * @param createOptions
     *            The incoming parameters to build the connection parameters
     *            with.
     * @param fullServerJob
     *            The job with JobRuntime associated with it.
     * @throws Exception
     */
    public void setupJobRuntime(final CreateOptions createOptions,
            final FullServerJob fullServerJob) throws Exception {

        // In UNIT_TEST mode the source and appliance addresses are left untouched.
        if (CreationMode.UNIT_TEST != fullServerJob.getCreationMode()) {

            // With a backup connection, the reserved addresses from the system state options are
            // used. Otherwise the addresses come from the source and target connection parameters
            // in the credentials. Both paths need the nested option objects to be non-null.
            if (createOptions.getJobOptions().getFullServerFailoverOptions()
                    .isCreateBackupConnection()) {

                final String sourceReservedAddress = createOptions
                        .getJobOptions().getSystemStateOptions()
                        .getSourceReservedAddress();
                final String targetReservedAddress = createOptions
                        .getJobOptions().getSystemStateOptions()
                        .getTargetReservedAddress();
                fullServerJob.setSourceAddress(sourceReservedAddress);

                fullServerJob.setApplianceAddress(targetReservedAddress);

            } else {

                final JobCredentials jobCredentials = createOptions
                        .getJobCredentials();
                fullServerJob
                        .setSourceAddress(jobCredentials
                                .getSourceConnectionParameters().getAddress());

                fullServerJob
                        .setApplianceAddress(jobCredentials
                                .getTargetConnectionParameters().getAddress());

            }
        }

    }

    /**
     * Persist the job into the persistence.
     * 
     * @param fullServerJob
     *            the job to be persisted
     */
    public void persistJob(final FullServerJob fullServerJob) {
        // Only the JobInfo is persisted, wrapped in a JobInfoRoot. The dao, log and state driver
        // are attached again by initializeJob when the job is loaded.
        final JobInfoRoot root = new JobInfoRoot();
        root.setJobInfo(fullServerJob.getInfo().getJobInfo());
        getPersistenceSource(fullServerJob.getId()).persist(root);
    }

    /**
     * Delete the job from the persistence
     * 
     * @param job
     *            the job to be removed
     */
    public void deleteJob(final FullServerJob job) {
        // The job is removed from persistence first, so it is not reloaded after a restart even if
        // a later step fails.
        unpersistJob(job);
        // Non-PUBLISH jobs have no job log to close.
        if (job.getJobLog() != null) {
            logManager.closeLog(job.getId());
        }

        // shut down the state driver
        job.getStateDriver().stopRunLoop();
        // The job is removed from the cache only after its run loop has been stopped.
        jobCache.removeJobFromCache(job);
        // Credentials stored under the job id are dropped last.
        credentialService.removeCredentialsOfJob(job.getId());
    }

    /**
     * Unpersist the job from the persistence.
     * 
     * @param job
     *            the job to be removed
     */
    public void unpersistJob(final FullServerJob job) {
        getPersistenceSource(job.getId()).unpersist();
    }

    /**
     * Get the persistence source for the specified id.
     * 
     * @param jobId
     *            the id for which the persistence source is needed
     * @return the data source
     */
    public PersistenceSource<JobInfoRoot> getPersistenceSource(
            final String jobId) {
        return persistenceBuilder.buildSource(getPersistentFileName(jobId));
    }

    /**
     * Gets the persistent file name for the job from which the job needs to
     * persisted and de-serialized.
     * 
     * @param jobId
     *            the job id
     * 
     * @return the persisted file name based on the job id
     */
    public String getPersistentFileName(final String jobId) {
        // For id "1234" this gives "Job1234.xml". Persist, unpersist and reload all build their
        // source from this name, so they must agree.
        return "Job" + jobId + ".xml";
    }

    /**
     * Get the connection info from the source CoreEngine .NET service.
     * 
     * @param jobId
     *            the job id to be used as a key.
     * @param source
     * @return List<ConnectionInfo> the connection info
     * @throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage
     */
    public List<ConnectionInfo> getConnectionInfos(final String jobId,
            final String source) throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage {
        // get all the block level connections to the source
        return getSourceCoreEngine(jobId, source).getAllConnections()
                .getConnectionInfo();
    }

    /**
     * Get all the block level connections for the reverse job.
     * 
     * @return List<ConnectionInfo> connection info
     * @throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage
     */
    public List<ConnectionInfo> getReverseConnectionInfos()
            throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage {

        // Queries the core engine of this appliance directly rather than a proxy to a source
        // address.
        return coreEngineService.getAllConnections().getConnectionInfo();
    }

    /**
     * Gets the source core engine proxy to the .net WCF service.
     * 
     * @param jobId
     *            the job id for uniquely identifying to service proxies in
     *            concurrent access
     * @param source
     * @return the proxy of the source core engine service.
     */
    public CoreEngine getSourceCoreEngine(final String jobId,
            final String source) {
        return getServiceGateway().createDotNetProxy(CoreEngine.class, jobId,
                source, "source");
    }

    /**
     * Gets the source core system state proxy to the .net WCF service.
     * 
     * @param jobId
     *            the job id to be used as a key.
     * @param source
     * @return the proxy of the source core system state service.
     */
    public CoreSystemState getSourceSystemState(final String jobId,
            final String source) {
        return getServiceGateway().createDotNetProxy(CoreSystemState.class,
                jobId, source, "source");
    }

    /**
     * Get the service gateway instance that handles creating WCF proxies.
     * 
     * @return ServiceGateway
     */
    public ServiceGateway getServiceGateway() {
        return gateway;
    }

    /**
     * Get the core engine service that handles connections of this Appliance.
     * 
     * @return the core engine service
     */
    public CoreEngineLocal getLocalCoreEngine() {
        return coreEngineService;
    }

    /**
     * Gets the source core management service proxy to the .net WCF service.
     * 
     * @param jobId
     *            the job id to be used as a key.
     * @param source
     * @return the proxy of the source core management service
     */
    public IManagementService getSourceManagementService(final String jobId,
            final String source) {
        return getServiceGateway().createDotNetProxy(IManagementService.class,
                jobId, source, "source");
    }

    /**
     * Gets the source job management service proxy to the .net WCF service.
     * 
     * @param jobId
     *            the job id to be used as a key.
     * @param source
     * @return the proxy of the source job management service
     */
    public IJobManager getSourceJobManagementService(final String jobId,
            final String source) {
        return getServiceGateway().createDotNetProxy(IJobManager.class, jobId,
                source, "source");
    }

    /**
     * Enqueue an initial state derived from the persisted state, or a default
     * Stopped state.
     * 
     * @param job
     *            The job that needs to be driven in the state machine.
     */
    public void setInitialState(final FullServerJob job) {
        // set initial state based on persisted state
        JobStateBase initialJobState = null;

        // Stopping and Stopped both come back as a bare Stopped state with no start chain, so a
        // stopped job stays stopped after a service restart. Every other persisted high level
        // state is mapped below, and each branch clears the reconstitution flag. The chosen state
        // is enqueued on the driver once, after the branches.
        if (!HighLevelState.Stopping.name().equals(
                job.getPersistedJobState().getHighLevel())
                && !HighLevelState.Stopped.name().equals(
                        job.getPersistedJobState().getHighLevel())) {
            if (HighLevelState.FailedOver.name().equals(
                    job.getPersistedJobState().getHighLevel())) {
                job.setNeedsToBeReconstituted(false);
                initialJobState = new FailedOver(job);
            } else if (HighLevelState.Created.name().equals(
                    job.getPersistedJobState().getHighLevel())) {
                job.setNeedsToBeReconstituted(false);
                initialJobState = new Created(job);
            } else if (HighLevelState.Deleting.name().equals(
                    job.getPersistedJobState().getHighLevel())) {
                // A Deleting job resumes deletion on restart. It has no success state, and a
                // failure lands in DeletingFailed.
                final JobStateBase successState = null;
                final JobStateBase failState = new DeletingFailed(job);

                job.setNeedsToBeReconstituted(false);

                final Deleting deleting = new Deleting(job, successState,
                        failState);
                initialJobState = deleting;
            } else if (HighLevelState.Restoring.name().equals(
                    job.getPersistedJobState().getHighLevel())) {

                // A job that was restoring is flagged as such and comes back as Stopped with the
                // same Starting chain as the default branch: success leads to Protecting, failure
                // to StartingFailed.
                job.setNeedsToBeReconstituted(false);
                job.setRestoring(true);

                final JobStateBase failState = new StartingFailed(job);
                final JobStateBase successState = new Protecting(job);
                final JobStateBase startState = new Starting(job, successState,
                        failState);

                final JobStateBase stoppedState = new Stopped(job, startState);
                initialJobState = stoppedState;

            } else if (HighLevelState.Reversing.name().equals(
                    job.getPersistedJobState().getHighLevel())) {
                job.setNeedsToBeReconstituted(false);
                initialJobState = new FullServerReversed(job);
            } else if (HighLevelState.FailingOver.name().equals(
                    job.getPersistedJobState().getHighLevel())) {
                // An interrupted failover is restored as FailedOver, the same state as a completed
                // one.
                job.setNeedsToBeReconstituted(false);
                initialJobState = new FailedOver(job);
            } else if (HighLevelState.FailoverFailed.name().equals(
                    job.getPersistedJobState().getHighLevel())) {
                job.setNeedsToBeReconstituted(false);

                initialJobState = new FailingOverFailed(job);
                // Copies the error details held in the persisted job status into the failed state,
                // so they remain visible after a restart. The Provisioning and Starting error
                // branches below do the same.
                job.getStateDriver().addErrorExtendedLowLevelStatesFromJobStatus(
                                job.getJobInfo().getStatus(), initialJobState);

            } else if (HighLevelState.Provisioning.name().equals(
                    job.getPersistedJobState().getHighLevel())
                    && (Health.ERROR.name().equals(job.getJobInfo()
                            .getStatus().getHealth().toString()))) {
                // Provisioning becomes ProvisioningFailed only when the persisted health is ERROR,
                // compared by enum name. With any other health the job falls through to the
                // default Stopped branch.
                job.setNeedsToBeReconstituted(false);

                initialJobState = new ProvisioningFailed(job);
                job.getStateDriver().addErrorExtendedLowLevelStatesFromJobStatus(
                                job.getJobInfo().getStatus(), initialJobState);

            } else if (HighLevelState.Starting.name().equals(
                    job.getPersistedJobState().getHighLevel())
                    && (Health.ERROR.name().equals(job.getJobInfo()
                            .getStatus().getHealth().toString()))) {

                // Starting likewise becomes StartingFailed only with ERROR health; otherwise it
                // falls to the default branch.
                job.setNeedsToBeReconstituted(false);

                initialJobState = new StartingFailed(job);
                job.getStateDriver().addErrorExtendedLowLevelStatesFromJobStatus(
                                job.getJobInfo().getStatus(), initialJobState);

            } else if (HighLevelState.RestoreFailed.name().equals(
                    job.getPersistedJobState().getHighLevel())) {
                job.setNeedsToBeReconstituted(false);
                initialJobState = new FullServerRestoreFailed(job);
            } else if (HighLevelState.EngineServiceError.name().equals(
                    job.getPersistedJobState().getHighLevel())) {
                job.setNeedsToBeReconstituted(false);
                initialJobState = new JobErrorStopped(job);
            } else {
                // any other state starts out as Stopped, ready to restart
                job.setNeedsToBeReconstituted(false);

                // Covers every remaining high level state. This includes Provisioning and Starting
                // without ERROR health, and a null or unknown persisted value.
                final JobStateBase failState = new StartingFailed(job);
                final JobStateBase successState = new Protecting(job);
                final JobStateBase startState = new Starting(job, successState,
                        failState);

                final JobStateBase stoppedState = new Stopped(job, startState);
                initialJobState = stoppedState;
            }

        } else {
            // This branch writes to the job log, which initializeJob creates only in PUBLISH mode.
            if (job.getJobLog() != null) {
                job.getJobLog().info(
                        "Job " + job.getName() + " was previously stopped.");
            }
            final JobStateBase stopped;
            stopped = new Stopped(job);
            initialJobState = stopped;
        }

        // start the state driver
        job.getStateDriver().enqueueStateTransition(initialJobState);
    }

}
