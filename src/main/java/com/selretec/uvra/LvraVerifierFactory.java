/*
 * Builds the verifiers that check a UVRA or LVRA job before it is created or edited. For a new
 * job, getVerifiers preprocesses the options, creates an unpublished job through the DAO and
 * stores its credentials. It then builds providers from that job and hands them to the full
 * verifier list. For an edit, it loads the cached job and returns a short list checked against the
 * new options. The job used last is kept in a field that getUnpublishedJobId reads, so that call
 * depends on an earlier getVerifiers call.
 */
package com.selretec.uvra;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.selretec.annotations.Logs;
import com.selretec.annotations.ManagementLicense;
import com.selretec.common.configuration.ManagementServiceConfiguration;
import com.selretec.common.licensing.LicensingService;
import com.selretec.common.managementserviceapi.LocalServerInfo;
import com.selretec.common.utils.jaxb.JobOptionsCloner;
import com.selretec.common.utils.job.JobTypeNames;
import com.selretec.credential.CredentialService;
import com.selretec.job.IVerifierFactory;
import com.selretec.job.JobCache;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.serviceproviders.ManagementServiceProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.domain.UvraDaoImpl;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.realizables.LvmVolumes;
import com.selretec.uvra.job.verifier.ApplianceLicenseVerifier;
import com.selretec.uvra.job.verifier.DiskNameVerifier;
import com.selretec.uvra.job.verifier.DiskSpaceVerifier;
import com.selretec.uvra.job.verifier.EngineVerifier;
import com.selretec.uvra.job.verifier.FirmwareVerifier;
import com.selretec.uvra.job.verifier.JobNameVerifier;
import com.selretec.uvra.job.verifier.LVMSpaceVerifier;
import com.selretec.uvra.job.verifier.LocalhostHostnameVerifier;
import com.selretec.uvra.job.verifier.LogicalVolumeSpaceInVolumeGroupVerifier;
import com.selretec.uvra.job.verifier.LunSlotVerifier;
import com.selretec.uvra.job.verifier.PhysicalMaxToDataStoreVerifier;
import com.selretec.uvra.job.verifier.PhysicalRuleVerifier;
import com.selretec.uvra.job.verifier.ReplicaNameVerifier;
import com.selretec.uvra.job.verifier.SourceOSVerifier;
import com.selretec.uvra.job.verifier.TargetReplicaStateVerifier;
import com.selretec.uvra.job.verifier.TargetRouteVerifier;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;

class LvraVerifierFactory implements IVerifierFactory
{
	private LicensingService applianceLicensingService;
	private LocalServerInfo localServerInfo;
	private JobCache jobCache;
	private UvraDaoImpl uvraDao;
	private CredentialService credentialService;
	private ManagementServiceConfiguration managementServiceConfiguration;
	/**
	 * Shared by getVerifiers and getUnpublishedJobId: each getVerifiers call overwrites it, and a
	 * failed creation sets it to null.
	 */
	private UvraIScsiJob unpublishedJob;
	private File logDirectory;

	@Inject
	LvraVerifierFactory(@ManagementLicense LicensingService applianceLicensingService,
							  LocalServerInfo localServerInfo,
							  JobCache jobCache,
							  UvraDaoImpl uvraDao,
							  CredentialService credentialService,
							  ManagementServiceConfiguration managementServiceConfiguration,
							  @Logs File logDirectory)
	{
		this.applianceLicensingService = applianceLicensingService;
		this.localServerInfo = localServerInfo;
		this.jobCache = jobCache;
		this.uvraDao = uvraDao;
		this.credentialService = credentialService;
		this.managementServiceConfiguration = managementServiceConfiguration;
		this.logDirectory = logDirectory;
	}

	/**
	 * Accepts the UVRA and LVRA type names and the literal "UvraJob", which getVerifiers gives
	 * every new job; any other string returns false, and a null jobType throws
	 * NullPointerException because contentEquals is called on it.
	 */
	@Override
	public boolean isJobSupportedByVerifierFactory(String jobType)
	{
		if (jobType.contentEquals(JobTypeNames.UVRAJOBTYPE.value()) || jobType.contentEquals(JobTypeNames.LVRAJOBTYPE.value())
			|| jobType.contentEquals("UvraJob"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * An edit builds its verifiers from the cached job plus the new options; a new job is first
	 * created unpublished and then gets the full verifier list.
	 */
	@Override
	public List<Verifier> getVerifiers(JobOptions jobOptions, VerificationActivity verificationActivity, boolean isEdit, JobCredentials jobCredentials, String jobId)
	{
		// An edited job already exists in the job cache. If the lookup or the cast fails, the error
		// is thrown, so no edit passes unchecked.
		if(isEdit)
		{
			try
			{
				this.unpublishedJob = (UvraIScsiJob) this.jobCache.getJobFromCache(jobId);
			}
			catch(Exception e)
			{
				throw Throwables.propagate(e);
			}
			return getLvraEditJobVerifiers(this.unpublishedJob, jobOptions, verificationActivity);
		}

		CreateOptions createOptions = new CreateOptions();

		createOptions.setJobCredentials(jobCredentials);
		// Job creation uses the result of preProcessJobOptions, not the caller's object, so the
		// DAO's preprocessing is already applied.
		JobOptions processedJobOptions = preProcessJobOptions(jobOptions);
		createOptions.setJobOptions(processedJobOptions);
		// New jobs are always created with type "UvraJob", even when the caller's job type named
		// LVRA.
		createOptions.setJobType("UvraJob");
		try
		{
			// NO_PUBLISH creates the job only for verification. If creation fails, the error is
			// thrown and no credentials are stored.
			unpublishedJob = this.uvraDao.createJob(createOptions, UvraDaoImpl.CreationMode.NO_PUBLISH);
		}
		catch(Exception cause)
		{
			unpublishedJob = null;
			throw Throwables.propagate(cause);
		}
		// Credentials are keyed by the id the DAO assigned to the new job.
		credentialService.storeCredentials(unpublishedJob.getId(), jobCredentials);
		return getLvraVerifiers(unpublishedJob, verificationActivity);
	}

	/**
	 * Returns the job set by the latest successful getVerifiers call. If no call has set it yet,
	 * this throws NullPointerException. If a later job creation fails, no job is held; if a later
	 * edit lookup fails, the earlier job stays in place.
	 */
	@Override
	public String getUnpublishedJobId()
	{
		return this.unpublishedJob.getId();
	}

	/**
	 * Each provider is built once from the unpublished job, and the same instance is shared by
	 * every verifier that takes it. Verifiers are appended in a fixed order, with the three LVM
	 * checks last and only when the job has LVM options.
	 */
	public List<Verifier> getLvraVerifiers(UvraIScsiJob unpublishedJob, VerificationActivity verificationActivity)
	{
		ReplicaConfiguration replicaConfiguration = new ReplicaConfiguration(unpublishedJob.getJobOptions().getVRAOptions().getReplicaVMInfo(),
																			unpublishedJob.getJobOptions().getVRAOptions().getReplicaNetworkInterfaceInfo().getVirtualNetworkInterfaceInfo());
		// Only the first of the job's other-server network ids is used; if that list is empty,
		// get(0) throws before any verifier is built.
		VimServiceProvider vimServiceProvider = new VimServiceProvider(
			unpublishedJob.getId(),
			unpublishedJob.getInfo().getOtherServerNetworkIds().getString().get(0),
			unpublishedJob.getJobOptions().getVRAOptions().getReplicaESXHostName(),
			unpublishedJob.getDao().getVimGateway(),
			unpublishedJob.getApplianceUuid(),
			unpublishedJob.getDao().getVimProxyFactory());
		DiskConfigurationProvider diskConfigurationProvider = new DiskConfigurationProvider(unpublishedJob.getVolumeOptions(), unpublishedJob.getLvmOptions());
		CoreEngineProvider coreEngineProvider = new CoreEngineProvider(unpublishedJob.getServiceGateway(), unpublishedJob.getLocalCoreEngine(), unpublishedJob.getId(), unpublishedJob.getSourceAddress(), unpublishedJob.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress());
		ManagementServiceProvider managementServiceProvider = new ManagementServiceProvider(unpublishedJob.getServiceGateway(), unpublishedJob.getId(), unpublishedJob.getSourceAddress(), unpublishedJob.getApplianceAddress());
		// Wraps the same core engine provider that the target route and engine verifiers receive.
		JobConnectionProvider jobConnectionProvider = new JobConnectionProvider(coreEngineProvider);
		List<Verifier> verifiers = Lists.newArrayList();

		JobNameVerifier jobNameVerifier = new JobNameVerifier(verificationActivity, unpublishedJob.getName(), jobCache.getAllJobs());
		// The name verifier is the only one given the log directory.
		jobNameVerifier.setLogDirectory(logDirectory);
		verifiers.add(jobNameVerifier);
		ApplianceLicenseVerifier appVerifier = new ApplianceLicenseVerifier(verificationActivity);
		appVerifier.setApplianceService(this.applianceLicensingService);
		verifiers.add(appVerifier);
		verifiers.add(new SourceOSVerifier(verificationActivity, managementServiceProvider));
		verifiers.add(new FirmwareVerifier(verificationActivity, managementServiceProvider.getSourceManagementService()));
		verifiers.add(new TargetRouteVerifier(verificationActivity,
											  unpublishedJob.getSourceAddress(),
											  unpublishedJob.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress(),
											  localServerInfo.getServerInfo().getNetworkInterfaces().getNetworkInterfaceInfo(),
											  coreEngineProvider));
		verifiers.add(new TargetReplicaStateVerifier(verificationActivity, jobConnectionProvider));
		verifiers.add(new LocalhostHostnameVerifier(verificationActivity, managementServiceProvider, this.localServerInfo));
		verifiers.add(new LunSlotVerifier(verificationActivity, diskConfigurationProvider, vimServiceProvider));
		verifiers.add(new DiskSpaceVerifier(verificationActivity, replicaConfiguration, diskConfigurationProvider, vimServiceProvider));
		verifiers.add(new DiskNameVerifier(verificationActivity, diskConfigurationProvider, replicaConfiguration, vimServiceProvider));
		verifiers.add(new ReplicaNameVerifier(verificationActivity, replicaConfiguration.getReplicaDisplayName(), vimServiceProvider));
		verifiers.add(new EngineVerifier(verificationActivity, coreEngineProvider,	this.managementServiceConfiguration));
		verifiers.add(new PhysicalRuleVerifier(verificationActivity, unpublishedJob.getJobOptions().getWorkload().getPhysicalRules()));

		// Any exception in this block is logged and swallowed, so the list is still returned. LVM
		// verifiers added before the failure stay in it, and the rest are left out.
		try
		{
			LvmOptions lvmOptions = unpublishedJob.getLvmOptions();
			if (lvmOptions != null)
			{
				verifiers.add(new LVMSpaceVerifier(verificationActivity, diskConfigurationProvider));
				verifiers.add(new PhysicalMaxToDataStoreVerifier(verificationActivity, diskConfigurationProvider, vimServiceProvider));
				verifiers.add(new LogicalVolumeSpaceInVolumeGroupVerifier(verificationActivity, diskConfigurationProvider));
			}
		}
		catch (Exception e)
		{
			// The logger used is the one registered for LvmVolumes, not for this factory.
			Log log = LoggingManager.getStaticLogger(LvmVolumes.class);
			log.error("Error in getting lvm verifiers " + e.getMessage());
		}
		
		return verifiers;
	}
	
	/**
	 * Edits get only the name, target route and physical rule checks. The name, target address and
	 * physical rules come from the new jobOptions. The source address and core engine come from
	 * the cached job, whose current name is passed to the name verifier as a fourth argument.
	 */
	public List<Verifier> getLvraEditJobVerifiers(UvraIScsiJob unpublishedJob, JobOptions jobOptions, VerificationActivity verificationActivity)
	{
		
		CoreEngineProvider coreEngineProvider = new CoreEngineProvider(unpublishedJob.getServiceGateway(), unpublishedJob.getLocalCoreEngine(),
				unpublishedJob.getId(), unpublishedJob.getSourceAddress(), unpublishedJob.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress());
		
		List<Verifier> verifiers = Lists.newArrayList();

		JobNameVerifier jobNameVerifier = new JobNameVerifier(verificationActivity, jobOptions.getName(), jobCache.getAllJobs(),unpublishedJob.getName());
		jobNameVerifier.setLogDirectory(logDirectory);
		verifiers.add(jobNameVerifier);
		verifiers.add(new TargetRouteVerifier(verificationActivity,
				  unpublishedJob.getSourceAddress(),
				  jobOptions.getCoreConnectionOptions().getTargetAddress(),
				  localServerInfo.getServerInfo().getNetworkInterfaces().getNetworkInterfaceInfo(),
				  coreEngineProvider));
		verifiers.add(new PhysicalRuleVerifier(verificationActivity, jobOptions.getWorkload().getPhysicalRules()));
		
		return verifiers;
	}

	/**
	 * If cloning throws JAXBException, Guava's Throwables.propagate wraps it in a RuntimeException
	 * and throws it, so the DAO is never handed a null clone. The returned object is the one the
	 * DAO preprocessed.
	 */
	@Override
	public JobOptions preProcessJobOptions(JobOptions jobOptions)
	{
		 JobOptions modifiedJobOptions = null;
		try
		{
			modifiedJobOptions = JobOptionsCloner.makeClone(jobOptions);
		}
		catch (JAXBException e)
		{
			Throwables.propagate(e);
		}
		this.uvraDao.preProcessJobOptions(modifiedJobOptions);
		return modifiedJobOptions;
	}
}
