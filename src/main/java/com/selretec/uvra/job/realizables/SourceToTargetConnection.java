/*
 * Creates and removes the source engine's replication connection for a job, mapping each exposed
 * disk to a folder under a target mount root. build records a low-level state and sets a
 * Linux-only source option. It then fills in connection parameters (cluster data, target, workload
 * name, path transformations), applies a fixed bandwidth schedule to the start parameters,
 * registers the session key, creates the connection and saves the returned identifiers. destroy
 * reads those saved identifiers, overwrites them with null, and deletes the connection when a
 * valid GUID is present, ignoring failures. check reads the same saved identifiers to decide
 * whether a connection exists.
 */
package com.selretec.uvra.job.realizables;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;
import com.selretec.common.OsInfo;
import com.selretec.common.utils.job.JobType;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.JobDisks;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.vimwrapper.VimDiskInfo;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPathTransformation;
import org.datacontract.schemas._2004._07.doubletake_core.PathTransformation;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfBandwidthScheduleEntry;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfBandwidthSpecification;
import org.datacontract.schemas._2004._07.doubletake_core_contract.BandwidthSchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.BandwidthScheduleEntry;
import org.datacontract.schemas._2004._07.doubletake_core_contract.BandwidthScheduleMode;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionSchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStartParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.OrphansSchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VerifySchedule;
import org.datacontract.schemas._2004._07.doubletake_jobs.ClusterOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class SourceToTargetConnection implements CheckableRealizable {

	private Log jobLog;
	private String targetAddress;
	private String sourceAddress;
	private ClusterOptions clusterOptions;
	/**
	 * Prefix joined directly to each volume name to form the target path, so it should not end
	 * with a separator when volume names start with one.
	 */
	private String jobMountRoot;
	private LvraDiskBuilder jobDiskBuilder;
	private ConnectionStartParameters jobConnectionStartParameters;
	private CoreEngineProvider coreEngineProvider;
	private JobPersistentProvider jobPersistentProvider;
	/**
	 * Only FIXED changes the start parameters; with any other mode the bandwidth limit field is
	 * ignored.
	 */
	private BandwidthScheduleMode bandwidthScheduleMode;
	private Long bandwidthScheduleLimit;
	private ReplicaConfiguration replicaConfiguration;
	private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;
	
	public SourceToTargetConnection(Log jobLog, String targetAddress, String sourceAddress, ClusterOptions clusterOptions, String jobMountRoot,
			LvraDiskBuilder jobDiskBuilder, ConnectionStartParameters jobConnectionStartParameters, CoreEngineProvider coreEngineProvider, JobPersistentProvider jobPersistentProvider,
			BandwidthScheduleMode bandwidthScheduleMode, Long bandwidthScheduleLimit, ReplicaConfiguration replicaConfiguration, VimServiceProvider volServiceProvider, RealizableLevelExtendedLowLevelStateProvider lowlevelProvider) {
		this.jobLog = jobLog;
		this.targetAddress = targetAddress;
		this.sourceAddress = sourceAddress;
		this.clusterOptions = clusterOptions;
		this.jobMountRoot = jobMountRoot;
		this.jobDiskBuilder = jobDiskBuilder;
		this.jobConnectionStartParameters = jobConnectionStartParameters;
		this.coreEngineProvider = coreEngineProvider;
		this.jobPersistentProvider = jobPersistentProvider;
		this.bandwidthScheduleMode = bandwidthScheduleMode;
		this.bandwidthScheduleLimit = bandwidthScheduleLimit;
		this.replicaConfiguration = replicaConfiguration;
		this.lowlevelProvider = lowlevelProvider;
	}

	@Override
	public void build() throws Exception {
        // The state is added before any work, removed on success and set to ERROR health on
        // failure before rethrowing, so a failed build leaves it visible as an error.
        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateEngineConnectionBuild.toString());
        try {
        	jobLog.info("Creating engine connection for job");

        	// Add the linux specific options
        	setLinuxSpecificOptions();
        	
        	// The Linux option is sent to the source engine before the connection is created.
        	buildConnection();
        	lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateEngineConnectionBuild.toString());
        } catch (Exception ex) {
            lowlevelProvider.updateExtendedLowLevelStateHealth(LowLevelStateMessageId.LowLevelStateEngineConnectionBuild.toString(), Health.ERROR);
            throw ex;
        }
	}
	
	void buildConnection() throws Exception {
		ConnectionParameters srcToTargetConnectionParameters = new ConnectionParameters();
		srcToTargetConnectionParameters.setJobType(JobType.LVRA_JOB.toString());
		srcToTargetConnectionParameters.setPort(0); // means just use default configured port

		// Without cluster options the source is reported as not clustered, with no group name.
		if (null == clusterOptions) {
			srcToTargetConnectionParameters.setSourceClusterGroupName(null);
			srcToTargetConnectionParameters.setSourceIsClustered(false);
		} else {
			srcToTargetConnectionParameters.setSourceClusterGroupName(clusterOptions.getSourceGroupName());
			srcToTargetConnectionParameters.setSourceIsClustered(clusterOptions.isSourceIsCluster());
		}
		srcToTargetConnectionParameters.setTargetAddress(targetAddress);
		srcToTargetConnectionParameters.setWorkloadId(jobPersistentProvider.getRepsetName());
		// Errors from the disk builder surface here and abort the build before any connection is
		// created.
		srcToTargetConnectionParameters.setPathTransformations(computeTransformPaths());
		
		// configure bandwidth limiting on the start options
		setBandwidthLimitOptions(jobConnectionStartParameters);

		// Pass the 'TargetWithSourceSessionKey' based options
		coreEngineProvider.registerTargetWithSourceSessionKey();

		// The start parameters passed below are the same instance that setBandwidthLimitOptions
		// just changed, so they carry its schedule.
		ConnectionInfo connectionInfo = null;
		jobLog.info("Creating connection on source "+sourceAddress+" to Target : " + srcToTargetConnectionParameters.getTargetAddress());
		try {
			// The identifiers are saved under "Source"; destroy and check later read them back
			// from the persistent provider.
			connectionInfo = coreEngineProvider.createConnectionFromSourceToTarget(srcToTargetConnectionParameters, jobConnectionStartParameters); 
			jobPersistentProvider.setConnectionIdentifiers(connectionInfo, "Source");
		} catch(Exception ex){
			// The failure is logged and rethrown so build can mark the low-level state as ERROR.
			jobLog.error("Error creating connection on "+sourceAddress+" to Target "+srcToTargetConnectionParameters.getTargetAddress());
            throw ex;
		}
	}

	/**
	 * In FIXED mode the existing schedule is replaced with one whose current entry carries the
	 * configured limit, with empty entry and specification arrays, a new verify schedule and the
	 * previous orphans setting. The start parameters must already hold a schedule, because its
	 * orphans value is read first.
	 */
	private void setBandwidthLimitOptions(ConnectionStartParameters jobConnectionStartParameters) {
		BandwidthScheduleMode mode = bandwidthScheduleMode;
		if (BandwidthScheduleMode.FIXED == mode) {
			BandwidthSchedule bandwidthSchedule = new BandwidthSchedule();
			ConnectionSchedule connectionSchedule = new ConnectionSchedule();

			// fall back to a disabled orphans schedule when none is set
			OrphansSchedule orphansSchedule;
			if (jobConnectionStartParameters.getSchedule().getOrphans() == null) {
				jobLog.info("orphansSchedule cannot be null");
				orphansSchedule = new OrphansSchedule();
				orphansSchedule.setIsEnabled(false);
			} else {
				orphansSchedule = jobConnectionStartParameters.getSchedule().getOrphans();
			}

			BandwidthScheduleEntry bandwidthScheduleEntry = new BandwidthScheduleEntry();
			bandwidthScheduleEntry.setLimit(bandwidthScheduleLimit);
			bandwidthSchedule.setMode(mode);
			bandwidthSchedule.setCurrent(bandwidthScheduleEntry);
			bandwidthSchedule.setEntries(new ArrayOfBandwidthScheduleEntry());
			bandwidthSchedule.setSpecifications(new ArrayOfBandwidthSpecification());

			connectionSchedule.setBandwidth(bandwidthSchedule);
			connectionSchedule.setVerify(new VerifySchedule());
			connectionSchedule.setOrphans(orphansSchedule);
			jobConnectionStartParameters.setSchedule(connectionSchedule);
		}
	}

	/**
	 * Produces one source-to-target mapping per created or pre-existing exposed disk. For example,
	 * with mount root "/mnt/job", volume "/var" maps "/var/" to "/mnt/job/var/", and volume "/"
	 * maps "/" to "/mnt/job/".
	 */
	private ArrayOfPathTransformation computeTransformPaths() throws Exception {
		final String pathSeparator = "/";
		List<PathTransformation> transforms = Lists.newArrayList();
		JobDisks jobDisks = jobDiskBuilder.getJobDisks();

		for (VimDiskInfo vimDiskInfo : jobDisks.getExposed(DiskOrigin.CreateOrPreExisting)) {

			// ignore swap partitions
			if (vimDiskInfo.getVolumeName().contains("swap")) {
				continue;
			}

			PathTransformation transform = new PathTransformation();
			String sourcePath = ensurePathSeparator(pathSeparator, vimDiskInfo.getVolumeName());
			transform.setSourcePath(sourcePath);
			String targetPath = ensurePathSeparator(pathSeparator, jobMountRoot + vimDiskInfo.getVolumeName());
			transform.setTargetPath(targetPath);
			transforms.add(transform);
		}

		// longest source paths first
		Ordering<PathTransformation> order = new Ordering<PathTransformation>() {
			@Override
			public int compare(PathTransformation lhs, PathTransformation rhs) {
				// Negating the comparison sorts by descending source-path length, so "/var/lib/"
				// comes before "/var/" and "/". sortedCopy is stable, so paths of equal length
				// keep their disk order.
				return -Ints.compare(lhs.getSourcePath().length(), rhs.getSourcePath().length());
			}
		};

		ArrayOfPathTransformation arrayTransforms = new ArrayOfPathTransformation();
		arrayTransforms.getPathTransformation().addAll(order.sortedCopy(transforms));
		return arrayTransforms;
	}

	@Override
	public String getBuildText() {
		return "creating Double-Take connection";
	}

	/**
	 * Appends the separator only when it is missing: ("/", "/data") gives "/data/", and ("/",
	 * "/data/") is returned unchanged.
	 */
	public static String ensurePathSeparator(String pathSeparator, String path) {
		if (path.endsWith(pathSeparator)) {
			return path;
		}
		return path + pathSeparator;
	}
	
	/**
	 * Only the LINUX OS type sets RemapLink to 0 on the source engine; every other type sends
	 * nothing.
	 */
	void setLinuxSpecificOptions() throws Exception {
		OsInfo.OsType osType = replicaConfiguration.getOsType();
		if (OsInfo.OsType.LINUX == osType) {
			coreEngineProvider.setNumericOptionOnSourceEngine("RemapLink", 0L);
		}
	}

	@Override
	public void destroy() throws Exception {
		try {
			// Because the state is added inside the outer try, a failure there is swallowed and
			// destroy still continues.
			lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateEngineConnectionDestroy.toString());
			ConnectionIdentifiers connectionIdentifiers = jobPersistentProvider.getConnectionIdentifiers();
			// The saved identifiers are overwritten before they are inspected, so they are
			// replaced whether or not the deletion below happens.
			jobPersistentProvider.setConnectionIdentifiers(null, "Source");
			// This exception is caught by the outer handler, so unset identifiers skip the
			// deletion without failing destroy.
			if (!connectionIdentifiers.hasBeenSet()) {
				throw new RuntimeException("Unable to destroy connection from source to target because connection information could not be obtained from the source.");
			}
			try {
				// Without a valid GUID there is nothing to delete, and the step finishes quietly.
				if (connectionIdentifiers.hasValidConnectionGuid()) {
					jobLog.info("Deleting connection on source " + sourceAddress + " to Target : " + targetAddress);
					coreEngineProvider.deleteConnection(connectionIdentifiers.getConnectionGuid());
				}
			} catch (Exception ex) {
				// A failed delete is only logged, so destroy can finish even when the engine
				// rejects the GUID.
				jobLog.info("Guid " + connectionIdentifiers.getConnectionGuid().getValue() + " was an invalid connection to delete.", ex);
				// ignore error and continue
			}
		} catch (Exception ex) {
			// failures while destroying the connection are ignored
		}
		// Runs after both handlers, so the destroy state is removed whatever happened inside the
		// try.
		lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateEngineConnectionDestroy.toString());
	}

	@Override
	public String getDestroyText() {
		return "destroying Double-Take connection";
	}

	@Override
	public Log getLog() {
		return jobLog;
	}

	/**
	 * These three hooks do nothing; this class reports its state through lowlevelProvider instead.
	 */
	@Override
	public void addLowLevelStateForRealizable(String lowLevelStateMessageId) { }

	@Override
	public void updateLowLevelStateForRealizable(String lowLevelStateMessageId) { }

	@Override
	public void updateLowLevelStateForRealizableInError(String lowLevelStateMessageId) { }

	@Override
	public boolean check() throws Exception {
		ConnectionIdentifiers connectionIdentifiers = jobPersistentProvider.getConnectionIdentifiers();
		if (!connectionIdentifiers.hasBeenSet()) {
			throw new RuntimeException("Unable to determine if source already has a connection to target for this job.");
		}
		return connectionIdentifiers.hasValidConnectionGuid();
	}

	@Override
	public List<Verifier> getVerifiers(VerificationActivity verificationActivity) {
		// Returns null rather than an empty list, so callers must handle a null verifier list.
		return null;
	}
}
