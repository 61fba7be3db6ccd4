/*
 * Creates and wires FullServerReverseJob instances. createJob fills a job from a JobInfo, stamps
 * its type and this machine's GUID as target id, then initializeJob attaches this DAO, the
 * appliance BIOS GUID, a per-job log in PUBLISH mode only, and a JobStateDriver whose run loop is
 * started. persistJob writes the job's JobInfo to a Job<id>.xml source built by the injected
 * PersistenceBuilder. blankJobInfo supplies a JobInfo whose nested option and persisted-state
 * objects already exist.
 */
package com.selretec.fullserver.domain;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.annotations.Logs;
import com.selretec.annotations.State;
import com.selretec.common.configuration.RuntimeTestConfiguration;
import com.selretec.common.proxy.ServiceGateway;
import com.selretec.common.utils.HostInfo;
import com.selretec.common.utils.MachineGuid;
import com.selretec.common.utils.persistence.JobInfoRoot;
import com.selretec.common.utils.persistence.PersistenceBuilder;
import com.selretec.common.utils.persistence.PersistenceSource;
import com.selretec.fullserver.job.FullServerReverseJob;
import com.selretec.job.log.LogReaderBuilder;
import com.selretec.job.states.JobStateDriver;
import com.selretec.linuxmanagement.engine.CoreEngineLocal;
import com.selretec.ssm.api.ISSM;
import com.selretec.utils.logging.ILoggingManager;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.job.PersistedInformation;

import fullserver.contract.jobs.doubletake.FullServerPersistedState;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.MachineInfo;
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

public class FullServerReverseDaoImpl {
	@Inject
	private HostInfo hostInfo;
	@Inject
	MachineGuid machineGuid;
	@Inject
	private ILoggingManager logManager;
	@Inject
	private PersistenceBuilder persistenceBuilder;
	@Inject
	private LogReaderBuilder logReaderBuilder;

	@Inject
	ISSM ssmModule;

	@Inject
	ServiceGateway gateway;

	@Inject
	private CoreEngineLocal coreEngineService;

	@State
	@Inject
	File libDir;
	@Logs
	@Inject
	File logDir;
	private final RuntimeTestConfiguration runtimeTestConfiguration;

	public ServiceGateway getServiceGateway() {
		return gateway;
	}
	public CoreEngineLocal getLocalCoreEngine() {
		return coreEngineService;
	}
	public File getLibDir() {
		return libDir;
	}
	
	@Inject
	public FullServerReverseDaoImpl(RuntimeTestConfiguration runtimeTestConfiguration) {
		this.runtimeTestConfiguration = runtimeTestConfiguration;
	}
	public File getLogDir() {
		return logDir;
	}
	public ISSM getSSMModule() {
		return ssmModule;
	}

	/**
	 * Within this class only PUBLISH changes behaviour: it is the one mode that creates a job log
	 * file.
	 */
	public enum CreationMode {
		PUBLISH, NO_PUBLISH, UNIT_TEST
	};

	private static Log log = LoggingManager.getStaticLogger(FullServerReverseDaoImpl.class);

	/**
	 * The JobInfo must carry options with system state options, since the staging folder is read
	 * from them to set the mounts root.
	 */
	public FullServerReverseJob createJob(JobInfo jobInfo, CreationMode creationMode) throws Exception {
		FullServerReverseJob job = new 	 FullServerReverseJob(runtimeTestConfiguration, new PersistedInformation());
		job.setJobInfo(jobInfo);
		job.setCreationMode(creationMode);
		job.setMountsRoot(jobInfo.getOptions().getSystemStateOptions().getStagingFolder());
		job.getInfo().getJobInfo().setJobType("FullServerReverse");
		job.getInfo().getJobInfo().setTargetUniqueId(machineGuid.getMachineGuid().getValue());
		initializeJob(job);
		return job;
	}
	
	public void initializeJob(FullServerReverseJob job) {
    	job.setDao(this);

		job.setApplianceUuid(getApplianceUuid());

		// NO_PUBLISH and UNIT_TEST skip log creation entirely. The multi-argument URI constructor
		// quotes characters not allowed in a URI, so a name "my job" becomes "my%20job". If
		// encoding fails, the error is logged, the job gets no log, and initialization still
		// continues.
		if (job.getCreationMode() == CreationMode.PUBLISH)
			try {
				URI uri = new URI(null, job.getName(), null);
				String encodedJobName = uri.toString();
				String logFileName = getJobLogName(job, encodedJobName);
				log.info("Created job log file " + logFileName);
				// This local log shadows the static class logger for the rest of the block.
				Log log = logManager.createLog(logFileName, job.getId());
				job.setLog(log);
				logReaderBuilder.buildLogReader(job, logFileName);
			} catch (URISyntaxException e) {
				log.error("Error in url encoding the job file name name:" + job.getName() + " message:"
						+ e.getMessage());
			}

		// Runs in every creation mode and even after an encoding failure, so every initialized job
		// gets a running state driver.
		addJobStateDriver(job);

	}

	/**
	 * Also stores the name on the job. For example, id "42" and encoded name "my%20job" give
	 * "42(my%20job).log".
	 */
	private String getJobLogName(FullServerReverseJob job, String encodedJobName) {
		String logFileName = job.getId() + "(" + encodedJobName + ").log";
		job.setJobLogName(logFileName);
		return logFileName;
	}
	/**
	 * The driver and job are linked both ways before the run loop starts.
	 */
	private void addJobStateDriver(FullServerReverseJob job) {
		JobStateDriver driver = new JobStateDriver();
		driver.setJob(job);
		job.setStateDriver(driver);
		driver.startRunLoop();
	}

	public void setInitialState(FullServerReverseJob job) {
	}

	/**
	 * Only the JobInfo is wrapped and persisted; for id "42" the file name is "Job42.xml".
	 */
	public void persistJob(FullServerReverseJob job) {
		JobInfoRoot root = new JobInfoRoot();
		root.setJobInfo(job.getInfo().getJobInfo());
		getPersistenceSource(job.getId()).persist(root);
	}

	public PersistenceSource<JobInfoRoot> getPersistenceSource(String jobId) {
		return persistenceBuilder.buildSource(getPersistentFileName(jobId));
	}

	public String getPersistentFileName(String jobId) {
		return "Job" + jobId + ".xml";
	}

	public String getApplianceUuid() {
		return hostInfo.getBiosGuid().getValue();
	}
	
	/**
	 * Pre-creates options, status, VRA options, volume and replica VM containers, and the UVRA and
	 * full-server persisted states, so callers can use these getters without first creating the
	 * objects.
	 */
	public static JobInfo blankJobInfo() {
		JobInfo jobInfo = new org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo();
		jobInfo.setOptions(new JobOptions());
		jobInfo.setStatus(new JobStatus());

		jobInfo.getOptions().setVRAOptions(new VRAOptions());
		jobInfo.getOptions().getVRAOptions().setVolumes(new ArrayOfVolumeOptions());
		jobInfo.getOptions().getVRAOptions().setReplicaVMInfo(new ReplicaVMInfo());
		
		jobInfo.setOtherServerNetworkIds(new ArrayOfstring());
		// The network id list starts with exactly one entry.
		jobInfo.getOtherServerNetworkIds().getString().add("");
		jobInfo.setJobPersistedState(new JobPersistedState());
		jobInfo.getJobPersistedState().setUVRAPersistedState(new UVRAPersistedState());
		jobInfo.getJobPersistedState().getUVRAPersistedState().setVolumePersistedState(new ArrayOfUVRAVolumePersistedState());
		jobInfo.getJobPersistedState().getUVRAPersistedState().setVRAVirtualizationConnectionInfo(new VirtualizationConnectionInfo());
		jobInfo.getJobPersistedState().getUVRAPersistedState().setSourceMachineInfo(new MachineInfo());
		jobInfo.getJobPersistedState().setFullServerPersistedState(new FullServerPersistedState());
		return jobInfo;
		
	}



	
}
