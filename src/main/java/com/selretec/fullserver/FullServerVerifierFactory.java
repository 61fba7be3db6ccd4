/*
 * Builds the verifiers that run before a Linux full server failover job is created or edited. For
 * an edit, getVerifiers loads the job from the job cache. For a new job, it creates an unpublished
 * job through the DAO and stores its credentials. It keeps that job in a field and hands it to the
 * matching builder. Both builders end in getVerifiersFromSSMModule, which sets excluded volumes on
 * the DAO's SSM module, wraps each SSM validation result as a verifier and adds a check against
 * jobs on the source. Because the job lives in a field, getUnpublishedJobId only has a job after
 * getVerifiers has set one.
 */
package com.selretec.fullserver;

import com.google.common.collect.Lists;
import com.selretec.annotations.ManagementLicense;
import com.selretec.common.configuration.ManagementServiceConfiguration;
import com.selretec.common.licensing.LicensingService;
import com.selretec.common.utils.job.JobTypeNames;
import com.selretec.credential.CredentialService;
import com.selretec.fullserver.domain.FullServerDaoImpl;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.job.verifier.ActivationCodeCompatibility;
import com.selretec.fullserver.job.verifier.DummySSMVerifier;
import com.selretec.fullserver.job.verifier.JobNameVerifier;
import com.selretec.fullserver.job.verifier.ReservedIPVerifier;
import com.selretec.fullserver.job.verifier.SourceAsSourceForAnotherJobVerifier;
import com.selretec.fullserver.job.verifier.SourceAsTargetForAnotherJobVerifier;
import com.selretec.fullserver.job.verifier.TargetActivationCodeVerifier;
import com.selretec.fullserver.job.verifier.TargetAsSourceForAnotherJobVerifier;
import com.selretec.fullserver.job.verifier.TargetAsTargetForAnotherJobVerifier;
import com.selretec.job.IVerifierFactory;
import com.selretec.job.JobCache;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.ManagementServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.ssm.api.SSMValidationResult;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.job.verifier.EngineVerifier;
import com.selretec.uvra.job.verifier.FirmwareVerifier;
import com.selretec.uvra.job.verifier.PhysicalRuleVerifier;
import com.selretec.uvra.job.verifier.SourceOSVerifier;
import com.selretec.uvra.job.verifier.TargetRouteVerifier;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.InclusionMode;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.RecursionMode;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core.Volume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfJobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;

/**
 * This class holds all the FullServer Job type verifiers.
 *  
 */
class FullServerVerifierFactory implements IVerifierFactory
{

    private LicensingService targetLicensingService;
    /**
     * DAO that creates the unpublished job and exposes the SSM module that both build paths
     * configure and query.
     */
    private FullServerDaoImpl fullserverDAO;
    private CredentialService credentialService;
    /**
     * Factory-level errors go to this static logger. Source server info failures in
     * getVolumeNamesWhichAreExcluded go to the job's own log instead.
     */
    private static Log log = LoggingManager.getStaticLogger(FullServerVerifierFactory.class);
    /**
     * Gives access to the job being edited and to the full job list for the target-as-target
     * check.
     */
    private JobCache jobCache;
    private ManagementServiceConfiguration managementServiceConfiguration;
    /**
     * Job from the most recent getVerifiers call, either created unpublished or loaded from the
     * cache. It is read later by getUnpublishedJobId and getVerifiersFromSSMModule.
     */
    private FullServerJob unpublishedJob;

    @Inject
    FullServerVerifierFactory(FullServerDaoImpl fullServerDAO, CredentialService credentialService, JobCache jobCache,
            @ManagementLicense LicensingService targetLicensingService,
            ManagementServiceConfiguration managementServiceConfiguration)
    {
        this.fullserverDAO = fullServerDAO;
        this.credentialService = credentialService;
        this.jobCache = jobCache;
        this.targetLicensingService = targetLicensingService;
        this.managementServiceConfiguration = managementServiceConfiguration;
    }

    /***
     * This method helps to select the right factory implementation for the data protectionjob.
     * @param jobType - JobType
     * @return returnboolean - This returns true if the job type implementation is present in the verifier
     * concrete class.
     */
    @Override
    public boolean isJobSupportedByVerifierFactory(String jobType)
    {
        // return true only if the job is Linux Full Server Failover job
        if (jobType.contentEquals(JobTypeNames.LINUXFULLSERVERFAILOVERJOBTYPE.value())) {
            return true;
        }
        // Any other type falls through to false, including one that differs only in case, since
        // contentEquals matches exactly. Another factory in the set can then claim that type.
        return false;
    }

    /***
     * This method adds all the verifiers in a list. If the job is being edited this returns designated
     *  edit job verifiers.
     * @param jobOptions .  Job Optionns instance. (Not Null)
     * @param verificationActivity  verificatio activity (Not Null)
     * @param isEdit  true if the job is being edited.   
     * @param jobCredentials credentials for all the systems. 
     * @param jobId the id of the job being edited
     * @return List of verifiers
     */
    @Override
    public List<Verifier> getVerifiers(JobOptions jobOptions, VerificationActivity verificationActivity,
            boolean isEdit, JobCredentials jobCredentials, String jobId)
    {
        // When editing, jobCredentials is not used and nothing is stored. Only the new job options
        // are checked against the cached job.
        if (isEdit) {
            try {
            	// The edit path reuses the cached job instead of creating one; any failure aborts
            	// with a RuntimeException.
            	unpublishedJob = (FullServerJob) jobCache.getJobFromCache(jobId);
            } catch (Exception e) {
                log.error("Unable to get the job from cache " + e);
                throw new RuntimeException(e);
            }

            return getFullServerEditJobVerifiers(unpublishedJob, jobOptions, verificationActivity);
        }

        // For a new job, the credentials, the pre-processed options and the fixed job type are
        // packed into CreateOptions for the DAO.
        CreateOptions createOptions = new CreateOptions();
        createOptions.setJobCredentials(jobCredentials);
        // In this class, preProcessJobOptions returns its argument as is, so the caller's options
        // go through unchanged.
        JobOptions processedJobOptions = preProcessJobOptions(jobOptions);
        createOptions.setJobOptions(processedJobOptions);
        createOptions.setJobType(JobTypeNames.LINUXFULLSERVERFAILOVERJOBTYPE.value());
        // Create a job without publishing it.

        try {
        	// The job is created unpublished, and the verifiers below are built against it. If
        	// creation fails, a RuntimeException is thrown and no credentials are stored.
        	unpublishedJob = fullserverDAO.createJob(createOptions,
                                                                                 FullServerDaoImpl.CreationMode.NO_PUBLISH);
        } catch (Exception e) {
            // Clearing the field keeps a job from an earlier call from standing in as this call's
            // job.
            unpublishedJob = null;
            log.error("Unable to create the unpublished job " + e);
            throw new RuntimeException(e);
        }
        // Credentials are stored under the new job's id before any verifier is built, so anything
        // that looks them up by this id during verification finds them.
        credentialService.storeCredentials(unpublishedJob.getId(), jobCredentials);
        return getFullServerVerifiers(unpublishedJob, verificationActivity);
    }

    @Override
    public String getUnpublishedJobId()
    {
        // Gives the id of whichever job the last getVerifiers call left in the field, whether
        // created or loaded from the cache.
        return unpublishedJob.getId();
    }

    /***
     * This method builds the verifiers for a new Full Server job, including the firmware verifier
     * and the verifiers fetched from the ssm module.
     * @param unpublishedJob job in unpublished state.
     * @param verificationActivity verification activity created for the current job
     * @return List of verifiers for the job type.
     */
    public List<Verifier> getFullServerVerifiers(FullServerJob unpublishedJob,
            VerificationActivity verificationActivity)
    {
        CoreEngineProvider coreEngineProvider;

        // If a backup connection is requested, the engine provider uses the reserved source and
        // target addresses from the system state options. Otherwise it uses the job's source
        // address and the core connection's target address.
        if (unpublishedJob.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()) {
            coreEngineProvider = new CoreEngineProvider(unpublishedJob.getDao().getServiceGateway(), unpublishedJob
                    .getDao().getLocalCoreEngine(), unpublishedJob.getId(), unpublishedJob.getJobInfo().getOptions()
                    .getSystemStateOptions().getSourceReservedAddress(), unpublishedJob.getJobInfo().getOptions()
                    .getSystemStateOptions().getTargetReservedAddress());
        } else {
            coreEngineProvider = new CoreEngineProvider(unpublishedJob.getDao().getServiceGateway(), unpublishedJob
                    .getDao().getLocalCoreEngine(), unpublishedJob.getId(), unpublishedJob.getInfo()
                    .getSourceAddress(), unpublishedJob.getInfo().getJobOptions().getCoreConnectionOptions()
                    .getTargetAddress());
        }

        List<Verifier> verifiers = Lists.newArrayList();
        // Verifiers are appended in a fixed order: physical rules and engine first, then the
        // branch-specific checks, then the shared ones, with the SSM verifiers last.
        verifiers.add(new PhysicalRuleVerifier(verificationActivity, unpublishedJob.getJobInfo().getOptions().getWorkload()
                .getPhysicalRules()));
        verifiers.add(new EngineVerifier(verificationActivity, coreEngineProvider,
                managementServiceConfiguration));

        ManagementServiceProvider managementServiceProvider;

        if (unpublishedJob.getInfo().getJobOptions().getFullServerFailoverOptions().isCreateBackupConnection()) {
            managementServiceProvider = new ManagementServiceProvider(unpublishedJob.getDao().getServiceGateway(),
                                                                      unpublishedJob.getId(),
                                                                      unpublishedJob.getInfo().getJobOptions()
                                                                              .getSystemStateOptions()
                                                                              .getSourceReservedAddress(),
                                                                              unpublishedJob.getInfo().getJobOptions()
                                                                              .getSystemStateOptions()
                                                                              .getTargetReservedAddress());
            // The route check needs the target server's network interfaces. If fetching them
            // fails, the whole build stops with a RuntimeException instead of just skipping that
            // verifier.
            try {
                ServerInfo localServerInfo = managementServiceProvider.getTargetServerInfo();
                verifiers.add(new TargetRouteVerifier(verificationActivity, unpublishedJob.getInfo().getJobOptions()
                        .getSystemStateOptions().getSourceReservedAddress(), unpublishedJob.getInfo().getJobOptions()
                        .getSystemStateOptions().getTargetReservedAddress(), localServerInfo.getNetworkInterfaces()
                        .getNetworkInterfaceInfo(), coreEngineProvider));
            } catch (Exception e) {
                log.error("Error getting local server info" + e);
                throw new RuntimeException(e);
            }
            verifiers.add(new ReservedIPVerifier(verificationActivity, unpublishedJob.getInfo().getJobOptions()
                    .getSystemStateOptions(), managementServiceProvider));
            
            // A second engine provider with the same reserved addresses serves the activation code
            // compatibility and source-as-source checks.
            CoreEngineProvider coreEngineProviderForReverse = new CoreEngineProvider(unpublishedJob.getDao().getServiceGateway(), unpublishedJob
                    .getDao().getLocalCoreEngine(), unpublishedJob.getId(), unpublishedJob.getJobInfo().getOptions()
                    .getSystemStateOptions().getSourceReservedAddress(), unpublishedJob.getJobInfo().getOptions()
                    .getSystemStateOptions().getTargetReservedAddress());
            
            verifiers.add (new ActivationCodeCompatibility(verificationActivity, coreEngineProviderForReverse));
            verifiers.add (new SourceOSVerifier (verificationActivity ,managementServiceProvider));
            verifiers.add(new SourceAsSourceForAnotherJobVerifier(verificationActivity, coreEngineProviderForReverse));
        } else {
            // Without a backup connection, the route check uses the local core engine's server
            // info. A failure here also stops the build.
            ServerInfo localServerInfo = null;
            try {
                localServerInfo = coreEngineProvider.getLocalCoreEngine().getServerInfo();
            } catch (Exception e) {
                log.error("Error getting local server info" + e);
                throw new RuntimeException(e);
            }
            verifiers.add(new TargetRouteVerifier(verificationActivity, unpublishedJob.getSourceAddress(),
                                                  unpublishedJob.getInfo().getJobOptions().getCoreConnectionOptions()
                                                          .getTargetAddress(), localServerInfo.getNetworkInterfaces()
                                                          .getNetworkInterfaceInfo(), coreEngineProvider));
            // On this path the management service provider is not needed for the route check, so
            // it is created only afterwards, still before the firmware verifier uses it.
            managementServiceProvider = new ManagementServiceProvider(
                                                                      unpublishedJob.getDao().getServiceGateway(),
                                                                      unpublishedJob.getId(),
                                                                      unpublishedJob.getInfo().getSourceAddress(),
                                                                      unpublishedJob.getInfo().getJobOptions()
                                                                              .getCoreConnectionOptions()
                                                                              .getTargetAddress());
        }

        // Both branches have set managementServiceProvider by this point, so the firmware check
        // compares source and target management services whichever addressing was chosen.
        verifiers.add(new FirmwareVerifier(verificationActivity, managementServiceProvider.getSourceManagementService(),
                                           managementServiceProvider.getTargetManagementService()));
        verifiers
                .add(new TargetAsSourceForAnotherJobVerifier(verificationActivity, coreEngineProvider));

        // Every cached job is passed in, so the new target can be checked against the targets of
        // existing jobs.
        verifiers.add(new TargetAsTargetForAnotherJobVerifier(verificationActivity, jobCache.getAllJobs()));

        verifiers.add(new TargetActivationCodeVerifier(verificationActivity, targetLicensingService));
        verifiers.add(new JobNameVerifier(verificationActivity, unpublishedJob.getInfo().getJobOptions().getName()));

        // Physical rules come from the created job's stored options, not from the caller's
        // jobOptions. These rules decide which source volumes count as excluded.
        getVerifiersFromSSMModule(verificationActivity, verifiers, unpublishedJob.getInfo().getOptions()
                .getWorkload().getPhysicalRules().getPhysicalRule(), unpublishedJob);

        return verifiers;
    }

    /***
     * Build and returns a list of Full Server specific Verifier for EditJOb.
     * @param unpublishedJob unpublished job.
     * @param jobOptions job options.
     * @param verificationActivity verification activty.
     * @return list of verifiers.
     */

    public List<Verifier> getFullServerEditJobVerifiers(FullServerJob unpublishedJob,
            JobOptions jobOptions, VerificationActivity verificationActivity)
    {
        // The edit list is shorter than the one for a new job: there are no engine, route,
        // firmware, licensing or other-job checks. The name and rules come from the edited
        // jobOptions.
        List<Verifier> verifiers = Lists.newArrayList();
        verifiers.add(new JobNameVerifier(verificationActivity, jobOptions.getName()));
        verifiers.add(new PhysicalRuleVerifier(verificationActivity, jobOptions.getWorkload()
                .getPhysicalRules()));

        String sourceSystemStateDef = "";
        // The target definition comes from the DAO's SSM module and the source definition from the
        // job's core system state; both feed buildSSMConfiguration.
        String targetSystemStateDef = fullserverDAO.getSSMModule().systemStateDefinition(log);

        try {
            // If the source definition cannot be read, the edit path stops with a RuntimeException
            // and no SSM configuration is built.
            sourceSystemStateDef = unpublishedJob.getSourceCoreSystemState()
                    .getSystemStateDefinition();

        } catch (Exception e) {
            log.error("Unable to get the system State definition from source " + e);
            throw new RuntimeException(e);
        }

        // Order matters. The configuration is built from both definitions, then the edited system
        // state options are applied, and only then does getVerifiersFromSSMModule set excluded
        // volumes and run verification against that state.
        fullserverDAO.getSSMModule().buildSSMConfiguration(log, sourceSystemStateDef,
                                                           targetSystemStateDef);

        fullserverDAO.getSSMModule().setSystemStateOptions(log, jobOptions.getSystemStateOptions());
        getVerifiersFromSSMModule(verificationActivity, verifiers, jobOptions.getWorkload()
                .getPhysicalRules().getPhysicalRule(), unpublishedJob);

        return verifiers;
    }

    /**
     * Appends to the given list and returns that same list, so callers may use either the argument
     * or the result.
     */
    public List<Verifier> getVerifiersFromSSMModule(VerificationActivity verificationActivity,
            List<Verifier> verifierList, List<PhysicalRule> physicalRuleListByUser,
            FullServerJob job)
    {
        // Excluded volumes are set before verifySSMConfiguration runs, so the validation accounts
        // for them. If source server info is unavailable, the list is empty.
        fullserverDAO.getSSMModule().setExcludedVolumes(job.getJobLog(),
                                                        getVolumeNamesWhichAreExcluded(job, physicalRuleListByUser));

        List<SSMValidationResult> sSMConfigurationVerifications = fullserverDAO.getSSMModule()
                .verifySSMConfiguration(log, 2);

        for (SSMValidationResult ssmValidationResult : sSMConfigurationVerifications) {
            // Each SSM validation result becomes its own DummySSMVerifier, named after the result,
            // so three results add three verifiers.
            verifierList.add(new DummySSMVerifier(verificationActivity, ssmValidationResult.name, ssmValidationResult));
        }
        ArrayOfJobInfo sourceJobInfos = null;
        try {
            // The source jobs come from the job held in the unpublishedJob field, not from the job
            // parameter. A failure is logged at info level, and the null result is still passed to
            // the verifier.
            sourceJobInfos = unpublishedJob.getSourceJobManagementService().getJobs();
        } catch (Exception e) {
            log.info("no jobs found on the source : " + e);
        }
        verifierList.add(new SourceAsTargetForAnotherJobVerifier(verificationActivity, sourceJobInfos));
        return verifierList;
    }

    private List<String> getVolumeNamesWhichAreExcluded(FullServerJob job,
            List<PhysicalRule> physicalRuleList)
    {
        List<String> volumesToBeExcluded = Lists.newArrayList();

        ServerInfo sourceServerInfo = null;
        try {
            sourceServerInfo = job.getSourceManagementService().getServerInfo();
        } catch (Exception e) {
            // If source server info cannot be read, the error goes to the job log and an empty
            // list is returned, so no volumes are excluded and the build continues.
            job.getJobLog().error("Unable to get source serverInfo. May cause issue with repset rule generation : ",
                                  e);
            return Lists.newArrayList();
        }

        List<String> volumeNames = Lists.newArrayList();
        // The candidate names are the source's volumes plus, when LVM options are present, every
        // logical volume in every volume group.
        for (Volume volOptions : sourceServerInfo.getVolumes().getVolume()) {
            volumeNames.add(volOptions.getName());
        }
        LvmOptions sourceLvmOptions = sourceServerInfo.getLvmOptions();
        if (sourceLvmOptions != null) {
            List<VolumeGroup> volumeGroups = sourceLvmOptions.getVolumeGroup()
                    .getVolumeGroup();
            for (VolumeGroup volumeGroup : volumeGroups) {
                for (LogicalVolume logicalVolume : volumeGroup.getLogicalVolume().getLogicalVolume()) {
                    volumeNames.add(logicalVolume.getName());
                }
            }
        }
        for (String volumeName : volumeNames) {
            for (PhysicalRule physicalRule : physicalRuleList) {
                // A name is excluded only when a rule matches it exactly and is both EXCLUDE and
                // RECURSIVE. An INCLUDE rule or a non-recursive rule on the same path adds
                // nothing. If two rules match, the name is added twice.
                if (physicalRule.getPath().equals(volumeName)
                        && physicalRule.getInclusion().equals(InclusionMode.EXCLUDE)
                        && physicalRule.getRecursion().equals(RecursionMode.RECURSIVE)) {
                    volumesToBeExcluded.add(volumeName);
                }
            }
        }
        return volumesToBeExcluded;
    }

    @Override
    public JobOptions preProcessJobOptions(JobOptions jobOptions)
    {
        // For this job type the options are used as given, with no changes.
        return jobOptions;
    }

}
