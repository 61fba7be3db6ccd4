/*
 * Builds, checks and tears down a reverse replication connection from the target back to the
 * source through the core engine provider. build() first sets an option on the target engine, then
 * assembles connection parameters from the constructor values, adjusts the shared start
 * parameters, registers a session key and creates the connection. The new connection's identifiers
 * are saved in the job persistent provider, which destroy() and check() later read back. A
 * low-level state entry is registered around build and destroy, so the job's progress and failures
 * stay visible.
 */
package com.selretec.uvra.job.realizables;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.job.JobType;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.ConnectionIdentifiers;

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

public class TargetToSourceConnectionForReverse implements CheckableRealizable {

	private Log jobLog;

	private String targetAddress;
	private String sourceAddress;
	private ClusterOptions clusterOptions;
	private CoreEngineProvider coreEngineProvider;
	private JobPersistentProvider jobPersistentProvider;

	private BandwidthScheduleMode bandwidthScheduleMode;
	/**
	 * Used only when the bandwidth mode is FIXED, where it becomes the limit of the schedule's
	 * current entry.
	 */
	private Long bandwidthScheduleLimit;
	/**
	 * This object is changed in place by buildConnection, so whoever supplied it sees the forced
	 * mirror and replication flags and any replaced schedule.
	 */
	private ConnectionStartParameters jobConnectionStartParameters;
	private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;
	/**
	 * Each entry is expected as "sourcePath:targetPath" and is parsed by computeTransformPaths.
	 */
	private ArrayOfstring transformPathList;

	public TargetToSourceConnectionForReverse(Log jobLog, String targetAddress, String sourceAddress, ClusterOptions clusterOptions, ConnectionStartParameters jobConnectionStartParameters, CoreEngineProvider coreEngineProvider, JobPersistentProvider jobPersistentProvider, BandwidthScheduleMode bandwidthScheduleMode, Long bandwidthScheduleLimit, RealizableLevelExtendedLowLevelStateProvider lowlevelProvider, ArrayOfstring transformPathList) {
		this.jobLog = jobLog;
		this.targetAddress = targetAddress;
		this.sourceAddress = sourceAddress;
		this.clusterOptions = clusterOptions;
		this.jobConnectionStartParameters = jobConnectionStartParameters;
		this.coreEngineProvider = coreEngineProvider;
		this.jobPersistentProvider = jobPersistentProvider;
		this.bandwidthScheduleMode = bandwidthScheduleMode;
		this.bandwidthScheduleLimit = bandwidthScheduleLimit;
		this.lowlevelProvider = lowlevelProvider;
		this.transformPathList = transformPathList;
	}

	@Override
	public void build() throws Exception {
		// The state is added before any work. On success it is removed; on failure it is marked
		// ERROR and left in place, and the exception is rethrown unchanged.
		lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateFullServerReverseConnectionBuild.toString());
		try {
			jobLog.info("Creating engine connection for job");
			// The target-engine option is set before the connection exists, and a failure here
			// also marks the build state ERROR.
			setLinuxSpecificOptions();
			buildConnection(transformPathList);
			lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateFullServerReverseConnectionBuild.toString());
		} catch (Exception e) {
			lowlevelProvider.updateExtendedLowLevelStateHealth(LowLevelStateMessageId.LowLevelStateFullServerReverseConnectionBuild.toString(), Health.ERROR);
			throw e;
		}
	}

	void buildConnection(ArrayOfstring transformPathList) throws Exception {
		ConnectionParameters p = new ConnectionParameters();
		p.setJobType(JobType.FFO_BACKUP.toString());
		p.setPort(0);

		// Without cluster options the source is treated as unclustered with no group name.
		if (null == clusterOptions) {
			p.setSourceClusterGroupName(null);
			p.setSourceIsClustered(false);
		} else {
			p.setSourceClusterGroupName(clusterOptions.getSourceGroupName());
			p.setSourceIsClustered(clusterOptions.isSourceIsCluster());
		}

		p.setTargetAddress(targetAddress);
		p.setWorkloadId(jobPersistentProvider.getReverseRepsetName());
		p.setPathTransformations(computeTransformPaths(transformPathList));

		// Mirroring and replication are always switched on, whatever the caller's start parameters
		// held.
		jobConnectionStartParameters.setIsMirrorEnabled(true);
		jobConnectionStartParameters.setIsReplicationEnabled(true);
		// The schedule is replaced only for FIXED mode; any other mode leaves the caller's
		// schedule as supplied.
		setBandwidthLimitOptions(jobConnectionStartParameters);
		
		// Session key registration happens before the create call, inside the build's error
		// handling.
		coreEngineProvider.registerSourcetWithTargetSessionKey();
		
		jobLog.info("Creating connection on " + sourceAddress + " to " + p.getTargetAddress());
		ConnectionInfo connectionInfo = null;
		try {
			connectionInfo = coreEngineProvider.createConnectionFromTargetToSource(p, jobConnectionStartParameters);
			
			// The identifiers are stored under "target"; destroy() clears them with the same key,
			// and check() and destroy() read them back through getReverseConnectionIdentifiers.
			jobPersistentProvider.setConnectionIdentifiers(connectionInfo, "target");
			
			// A newly created connection starts with its initial mirror marked as not done.
			jobPersistentProvider.setBackUpConnectionInitialMirrorDone(false);
		} catch (Exception e) {
			jobLog.error("Error creating connection on " + sourceAddress + " to " + p.getTargetAddress());
			throw e;
		}		
	}	
	
	/**
	 * Replaces the whole schedule on sp with one that holds a flat bandwidth limit. The orphans
	 * setting is kept if present, otherwise a disabled one is used, and the verify schedule
	 * becomes a fresh empty one. sp.getSchedule() is dereferenced, so in FIXED mode sp must
	 * already carry a schedule.
	 */
	private void setBandwidthLimitOptions(ConnectionStartParameters sp) {
		BandwidthScheduleMode mode = bandwidthScheduleMode;
		if (BandwidthScheduleMode.FIXED == mode) {

			BandwidthSchedule bandwidth = new BandwidthSchedule();
			ConnectionSchedule schedule = new ConnectionSchedule();
			OrphansSchedule orphansSchedule;
			if (sp.getSchedule().getOrphans() == null) { // orphans must not be
															// set to null
				jobLog.info("orphansSchedule cannot be null");
				orphansSchedule = new OrphansSchedule();
				orphansSchedule.setIsEnabled(false);
			} else {
				orphansSchedule = sp.getSchedule().getOrphans();
			}

			// With empty entries and specifications, the only bandwidth rule is this current
			// limit.
			BandwidthScheduleEntry current = new BandwidthScheduleEntry();
			current.setLimit(bandwidthScheduleLimit);
			
			bandwidth.setMode(mode);
			bandwidth.setCurrent(current);
			bandwidth.setEntries(new ArrayOfBandwidthScheduleEntry());
			bandwidth.setSpecifications(new ArrayOfBandwidthSpecification());
			
			schedule.setBandwidth(bandwidth);
			schedule.setVerify(new VerifySchedule());
			schedule.setOrphans(orphansSchedule);
			
			sp.setSchedule(schedule);
		}
	}

	/**
	 * Splits each entry on ":" and uses the first part as the source path and the second as the
	 * target path, e.g. "/data:/restore" gives source "/data" and target "/restore". An entry with
	 * no colon throws ArrayIndexOutOfBoundsException and aborts the build, and parts after a
	 * second colon are dropped. The list must be non-null.
	 */
	private ArrayOfPathTransformation computeTransformPaths(ArrayOfstring transformPathList) throws Exception {
		ArrayOfPathTransformation transformPaths = new ArrayOfPathTransformation();

		for(String transformPath: transformPathList.getString()) {
			String[] path = transformPath.split(":");
			PathTransformation pathTransforms = new PathTransformation();
			pathTransforms.setSourcePath(path[0]);
			pathTransforms.setTargetPath(path[1]);
			transformPaths.getPathTransformation().add(pathTransforms);
		}

		return transformPaths;
	}

	void setLinuxSpecificOptions() throws Exception {
		coreEngineProvider.setNumericOptionOnTargetEngine("RemapLink", 0L);
	}

	@Override
	public void destroy() throws Exception {
		// The destroy state is removed only when the method runs to the end; the throw below
		// leaves it registered.
		lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateFullServerReverseConnectionDestroy.toString());
		ConnectionIdentifiers ci = jobPersistentProvider.getReverseConnectionIdentifiers();
		// Without stored identifiers there is no way to know which connection to delete, so
		// destroy fails outright.
		if (!ci.hasBeenSet()) {
			throw new RuntimeException("Unable to destroy connection from source to target because connection information could not be obtained from the source.");
		}
		if (ci.hasValidConnectionGuid()) {
			jobLog.info("Deleting Reverse connection on source " + sourceAddress + " to Target : " + targetAddress);
			// The stored identifiers are cleared before the delete call. A failing delete is only
			// logged, so destroy still completes.
			jobPersistentProvider.setConnectionIdentifiers(null, "target");
			try {
				coreEngineProvider.deleteReverseConnection(ci.getConnectionGuid());
			} catch (Exception e) {
				jobLog.info("Guid " + ci.getConnectionGuid().getValue() + " was an invalid connection to delete.", e);
			}
		}
		lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateFullServerReverseConnectionDestroy.toString());
	}

	@Override
	public List<Verifier> getVerifiers(VerificationActivity activity) {
		return null;
	}

	@Override
	public String getBuildText() {
		return "creating Double-Take connection";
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
	 * These hooks do nothing; state for this class is reported through lowlevelProvider instead.
	 */
	@Override
	public void addLowLevelStateForRealizable(String extendedLowLevelState) {

	}

	@Override
	public void updateLowLevelStateForRealizable(String extendedLowLevelState) {

	}

	@Override
	public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {

	}

	@Override
	public boolean check() throws Exception {
		// Returns true when a valid connection GUID is stored, false when identifiers exist
		// without one, and throws when no identifiers have been stored.
		ConnectionIdentifiers ci = jobPersistentProvider.getReverseConnectionIdentifiers();
		if (!ci.hasBeenSet()) {
			throw new RuntimeException("Unable to determine if source already has a connection to target for this job.");
		}

		return ci.hasValidConnectionGuid();
	}

}
