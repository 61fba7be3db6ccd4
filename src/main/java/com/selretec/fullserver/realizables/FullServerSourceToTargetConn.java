/*
 * Creates and removes the replication engine connection that carries a full-server job from the
 * source to the target, as one checkable build and destroy step. The constructor stores every
 * setting and provider the step needs. build sets a source engine option, assembles the connection
 * parameters, applies a fixed bandwidth limit to the start parameters, registers the target,
 * deletes connections flagged restore-required and creates the connection, persisting its
 * identifiers under "Source". destroy and check read those persisted identifiers back, and both
 * steps report progress through the low-level state provider.
 */
package com.selretec.fullserver.realizables;

import com.google.common.base.Strings;
import com.selretec.common.utils.job.JobType;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.realizables.CheckableRealizable;

import java.util.ArrayList;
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

public class FullServerSourceToTargetConn implements
		CheckableRealizable {

	private Log jobLog;
	private String targetAddress;
	private String sourceAddress;
	private ClusterOptions clusterOptions;
	private ConnectionStartParameters jobConnectionStartParameters;
	private CoreEngineProvider coreEngineProvider;
	private JobPersistentProvider jobPersistentProvider;
	private BandwidthScheduleMode bandwidthScheduleMode;
	/**
	 * Read only when bandwidthScheduleMode is FIXED; it becomes the limit of the schedule's
	 * current bandwidth entry.
	 */
	private Long bandwidthScheduleLimit;
	/**
	 * When non-empty this address replaces targetAddress as the connection's target; null and the
	 * empty string both fall back to targetAddress.
	 */
	private String targetReservedIPAddress;
	private ArrayOfPathTransformation arrayOfPathTransformation;
	private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;
	private JobConnectionProvider jobConnectionProvider;
	/**
	 * Used only to look up restore-required connections; the connection parameters always get
	 * JobType.FFO whatever this holds.
	 */
	private String jobType;

	public FullServerSourceToTargetConn(Log jobLog, String targetAddress,
			String sourceAddress, ClusterOptions clusterOptions,
			ConnectionStartParameters jobConnectionStartParameters,
			CoreEngineProvider coreEngineProvider,
			JobPersistentProvider jobPersistentProvider,
			BandwidthScheduleMode bandwidthScheduleMode,
			Long bandwidthScheduleLimit,
			RealizableLevelExtendedLowLevelStateProvider lowlevelProvider,
			String targetReservedIPAddress,
			ArrayOfPathTransformation transformPathForProtectionConnection,
			JobConnectionProvider jobConnectionProvider, String jobType) {
		// References are stored as given with no checks; jobConnectionStartParameters is the same
		// object later passed to the engine, and its schedule may be replaced by
		// setBandwidthLimitOptions.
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
		this.targetReservedIPAddress = targetReservedIPAddress;
		this.arrayOfPathTransformation = transformPathForProtectionConnection;
		this.jobConnectionProvider = jobConnectionProvider;
		this.jobType = jobType;
	}

	/**
	 * Builds the engine connection from the source to the target.
	 */
	@Override
	public void build() throws Exception {

		// The build state entry is added before any engine call and removed below only after both
		// setLinuxSpecificOptions and buildConnection return without throwing.
		lowlevelProvider
				.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateFullServerProtectionConnectionBuild
						.toString());
		try {
			jobLog.info("Creating engine connection for job");

			// Runs before buildConnection, so a failure setting the source option means no
			// connection is attempted.
			setLinuxSpecificOptions();
			buildConnection();

			lowlevelProvider
					.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateFullServerProtectionConnectionBuild
							.toString());
		} catch (Exception e) {
			// Checked failures reach the caller as an unchecked exception carrying the original as
			// its cause; the build state entry is not removed on this path.
			throw new RuntimeException(e);
		} finally {
			lowlevelProvider
					.updateExtendedLowLevelStateHealth(
							LowLevelStateMessageId.LowLevelStateFullServerProtectionConnectionBuild
									.toString(),
							Health.ERROR);
		}
	}

	/**
	 * This method does the actual work of building the connection
	 * 
	 * @throws Exception
	 */
	void buildConnection() throws Exception {
		ConnectionParameters p = new ConnectionParameters();
		p.setJobType(JobType.FFO.toString());
		// Port 0 and the FFO job type are fixed here rather than taken from the constructor
		// arguments.
		p.setPort(0);
		// Without cluster options the source is reported as not clustered with no group name.
		if (null == clusterOptions) {
			p.setSourceClusterGroupName(null);
			p.setSourceIsClustered(false);
		} else {
			p.setSourceClusterGroupName(clusterOptions.getSourceGroupName());
			p.setSourceIsClustered(clusterOptions.isSourceIsCluster());
		}
		if (!Strings.isNullOrEmpty(targetReservedIPAddress)) {
			p.setTargetAddress(targetReservedIPAddress);
		} else {
			p.setTargetAddress(targetAddress);
		}

		p.setWorkloadId(jobPersistentProvider.getRepsetName());
		// The engine gets a fresh array of fresh entries, not the stored arrayOfPathTransformation
		// object.
		p.setPathTransformations(computeTransformPaths());

		// check the options and adjust the values
		setBandwidthLimitOptions(jobConnectionStartParameters);

		// Register the target with the source session key
		coreEngineProvider.registerTargetWithSourceSessionKey();

		// delete any connections that have restore required
		ArrayList<ConnectionInfo> allTargetConnections = jobConnectionProvider
				.getConnectionsWithRestoreRequiredSet(jobType);
		// Stale connections are deleted and the target's restore-required flag is cleared before
		// the new connection is made; a failure in any delete or in the clear aborts the build, so
		// no connection is created. An empty list skips the loop but still clears the flag.
		try {
			for (ConnectionInfo connectionInfo : allTargetConnections) {
				jobLog.info("Deleting connection which is set on restore required. Delete connection id : "
						+ connectionInfo.getGuid());
				coreEngineProvider.deleteConnection(connectionInfo.getGuid());
				jobLog.info("Done deleting stale connection");
			}
			
			// Now clear the restore required setting on target
			coreEngineProvider.clearRestoreRequired();
		} catch (Exception e) {
			jobLog.error("Unable to clear restore required. Won't be able to create connection between source and target");
			throw new RuntimeException(e);
		}
		
		// Create the connection from source to target
		jobLog.info("Creating connection on source " + sourceAddress
				+ " to Target : " + p.getTargetAddress());

		ConnectionInfo connectionInfo = null;
		try {
			// The identifiers are persisted only after the engine returns the new connection;
			// destroy and check depend on them. If persisting throws, the error logged is the
			// creation message even though the engine call already returned.
			connectionInfo = coreEngineProvider
					.createConnectionFromSourceToTarget(p,
							jobConnectionStartParameters);
			jobPersistentProvider.setConnectionIdentifiers(connectionInfo,
					"Source");

			return;
		} catch (Exception e) {
			jobLog.error("Error creating connection on "
					+ sourceAddress + " to Target "
					+ p.getTargetAddress());
			throw new RuntimeException(e);
		}
	}

	void setLinuxSpecificOptions() throws Exception {

		jobLog.info("Setting remap link to 0");
		// Sets the numeric option RemapLink to 0 on the source engine; nothing in this method
		// checks the platform first.
		coreEngineProvider.setNumericOptionOnSourceEngine(
				"RemapLink", 0L);
	}

	/*
	 * Set the bandwidth limit for the connection. Only done when the mode is
	 * FIXED; otherwise the start parameters are left unchanged.
	 * 
	 * @param sp - the connection start parameters to compute if necessary.
	 */
	private void setBandwidthLimitOptions(ConnectionStartParameters sp) {
		// Any other mode, including null, leaves sp exactly as it was.
		BandwidthScheduleMode mode = bandwidthScheduleMode;
		if (BandwidthScheduleMode.FIXED == mode) {
			BandwidthSchedule bandwidth = new BandwidthSchedule();
			ConnectionSchedule schedule = new ConnectionSchedule();

			OrphansSchedule orphansSchedule = null;

			// sp must already hold a schedule here. An existing orphans setting is kept; a missing
			// one is replaced by a disabled one, so the new schedule always carries an orphans
			// entry.
			if (sp.getSchedule().getOrphans() == null) {
				jobLog.info("orphansSchedule cannot be null");
				orphansSchedule = new OrphansSchedule();
				orphansSchedule.setIsEnabled(false);
			} else {
				orphansSchedule = sp.getSchedule().getOrphans();
			}

			// Only the current entry carries the limit; the entry and specification lists are
			// empty and the verify schedule is a new default, so any earlier bandwidth or verify
			// settings in sp are replaced along with the schedule object.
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
	 * Copies each transformation's source and target path into a new entry, keeping order; an
	 * empty input gives an empty array, and the stored array must not be null.
	 */
	private ArrayOfPathTransformation computeTransformPaths() throws Exception {
		ArrayOfPathTransformation transformPaths = new ArrayOfPathTransformation();
		for (PathTransformation transformPath : arrayOfPathTransformation
				.getPathTransformation()) {
			PathTransformation pathTransform = new PathTransformation();
			pathTransform.setSourcePath(transformPath.getSourcePath());
			pathTransform.setTargetPath(transformPath.getTargetPath());
			transformPaths.getPathTransformation().add(pathTransform);
		}
		return transformPaths;
	}

	/**
	 * Deletes the connection from the source to the target and marks the
	 * source connection for deletion. Failures are ignored.
	 */
	@Override
	public void destroy() throws Exception {
		try {

			lowlevelProvider
					.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateFullServerProtectionConnectionDestroy
							.toString());

			// The persisted identifiers are cleared right after being read and before any deletion
			// is attempted, so a failed delete leaves nothing persisted to retry from.
			ConnectionIdentifiers ci = jobPersistentProvider
					.getConnectionIdentifiers();
			// We're done with the persisted connection identifiers
			jobPersistentProvider
					.setConnectionIdentifiers(null, "Source");
			// If we couldn't even get the connection identifiers, there
			// probably wasn't a connection to begin with. But throw an
			// exception anyway.
			if (!ci.hasBeenSet()) {
				// This exception is caught by the outer handler below, so destroy still returns
				// normally and removes its state entry.
				throw new RuntimeException(
						"Unable to destroy connection from source to target because connection information could not be obtained from the source.");
			}

			try {
				try {
					// Without a valid GUID the delete is skipped, but the marking in the finally
					// block still runs.
					if (ci.hasValidConnectionGuid()) {
						jobLog.info("Deleting connection on source "
								+ sourceAddress + " to Target : "
								+ targetAddress);
						coreEngineProvider.deleteConnection(ci
								.getConnectionGuid());
						coreEngineProvider.markForDeletionForSource(ci
								.getConnectionId());
					}

				} catch (Exception e) {
					// A failure to delete or mark is logged at info level and not propagated.
					jobLog.info("Guid "
							+ ci.getConnectionGuid().getValue()
							+ " was an invalid connection to delete.");
				}
			} finally {
				try {
					jobLog.info("Marking Source : "
							+ coreEngineProvider.getSourceIPAddress()
							+ " for deletion for connection id : "
							+ ci.getConnectionId());
					// Runs on every path past the identifiers check, including after the GUID
					// branch has already marked the same connection id.
					coreEngineProvider.markForDeletionForSource(ci
							.getConnectionId());
				} catch (Exception e) {
					jobLog.info(
							"Unable to mark source connection for deletion : ", e);
				}
			}

		} catch (Exception e) {
			// Don't care if connection cannot be deleted on the source. So
			// eat the exception
		}

		// Reached even when the body above failed, because all its exceptions are swallowed.
		lowlevelProvider
				.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateFullServerProtectionConnectionDestroy
						.toString());

	}

	/**
	 * This Realizable has no Verifiers, so null is returned.
	 */
	@Override
	public List<Verifier> getVerifiers(VerificationActivity activity) {
		return null;
	}

	/**
	 * Returns the text describing the build operation.
	 */
	@Override
	public String getBuildText() {
		return "creating Double-Take connection";
	}

	/**
	 * Returns the text describing the destroy operation.
	 */
	@Override
	public String getDestroyText() {
		return "destroying Double-Take connection";
	}

	/**
	 * Returns the log to which the job text is written.
	 */
	@Override
	public Log getLog() {
		return jobLog;
	}

	/**
	 * These interface hooks do nothing; this class reports its state through lowlevelProvider
	 * instead.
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

		ConnectionIdentifiers ci = null;

		// Reads the identifiers persisted by buildConnection; it does not query the engine.
		ci = jobPersistentProvider.getConnectionIdentifiers();

		// Unset identifiers raise an exception instead of returning false, so an unknown state is
		// never reported as no connection; set identifiers without a valid GUID return false.
		if (!ci.hasBeenSet()) {
			throw new RuntimeException(
					"Unable to determine if source already has a connection to target for this job.");
		}
		return ci.hasValidConnectionGuid();
	}

}
