/*
 * Rebuilds the reverse backup connection of a full-server job while it is in the
 * updating-target-image state, and reports WARNING health for the whole time it is in that state.
 * setupRealizables passes the job to reCreateBackupConnectionAfterDeletion, which runs
 * createNewBackUpConnection once it is done. When the failover options ask for a backup
 * connection, the first method queues deletion of the existing reverse connection and replica set
 * on the sequencer. The second then builds the source's system state configuration, swaps the
 * reserved addresses on a copy of the options and reads transform paths and rules from the source.
 * It queues a new replica set and connection, and a reserved-address step unless the job is
 * restoring. It then clears the job's restoring flag.
 */
package com.selretec.fullserver.job.states;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.realizables.FullServerReverseRepset;
import com.selretec.job.IJob;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.realizables.CheckableRealizable;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.realizables.ReservedAddressManipulator;
import com.selretec.uvra.job.realizables.TargetToSourceConnectionForReverse;
import com.selretec.uvra.job.states.RealizableWorkState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.SystemStateOptions;

public class RestoringBackupImage extends RealizableWorkState {

	public RestoringBackupImage(FullServerJob controlledJob, JobStateBase successState, JobStateBase failState) {
		super(controlledJob, successState, failState);
	}	
	
	@Override
	public Health getHealth() {
		return Health.WARNING;
	}	

	@Override
	public String getHighLevelState() {
		return HighLevelState.UpdatingTargetImage.toString();
	}

	@Override
	public String getMessageRunBeginning() {
		return "Updating target image " + getJob().getId();
	}

	@Override
	public String getMessageRunException() {
		return "Error in updating target image " + getJob().getId();
	}

	@Override
	public String getMessageRunCompleted() {
		return "Done updating target image " + getJob().getId();
	}
	
	@Override
	protected void setupRealizables(IJob job) {
		// The cast requires the job to be a FullServerJob; any other IJob fails here with a
		// ClassCastException.
		FullServerJob cJob = (FullServerJob)job;

		reCreateBackupConnectionAfterDeletion(cJob);
	}
	
	private void reCreateBackupConnectionAfterDeletion(FullServerJob job) {
		job.getJobLog().info("edit job needs the connection to be rebuilt");
		RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(getLowLevelStates());
		JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
		
		CoreEngineProvider coreEngineProvider;
		
		// With the backup connection option on, the provider talks over the reserved addresses
		// from the system state options; with it off, it uses the job's source address and the
		// core connection target address.
		if (job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection())
			coreEngineProvider = new CoreEngineProvider(
				job.getDao().getServiceGateway(),
				job.getDao().getLocalCoreEngine(),
				job.getId(), 
				job.getJobInfo().getOptions().getSystemStateOptions().getSourceReservedAddress(), 
				job.getJobInfo().getOptions().getSystemStateOptions().getTargetReservedAddress());
		else
			coreEngineProvider = new CoreEngineProvider(job.getDao().getServiceGateway(), job.getDao().getLocalCoreEngine(), job.getId(), job.getInfo().getSourceAddress(), 
				job.getInfo().getJobOptions().getCoreConnectionOptions().getTargetAddress());

		Realizable reverseRepsetRealiable = null;
		CheckableRealizable reverseConnectionDestroyer = null;
		
		// Deletion is queued only when the backup connection option is on; with it off nothing is
		// deleted here, but createNewBackUpConnection is still called.
		if (job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()) 
		{
			// The set to delete takes its rules from the SSM module and its name from the job's
			// backup repset name, the same name createNewBackUpConnection gives the set it builds.
			reverseRepsetRealiable = new FullServerReverseRepset(coreEngineProvider,
				job.getDao().getSSMModule().getRepsetRules(job.getJobLog()), 
				jobPersistentProvider, job.getJobLog(), job.getInfo().getJobType(), job.getId(),realizableLowLevelprovider, job.getBackupRepsetName());

			// Transform paths are passed as null here, while the connection created in
			// createNewBackUpConnection receives the list read from the source.
			reverseConnectionDestroyer = new TargetToSourceConnectionForReverse(
				job.getJobLog(),
				job.getInfo().getJobOptions().getSystemStateOptions().getSourceReservedAddress(),
				job.getInfo().getJobOptions().getSystemStateOptions().getTargetReservedAddress(),
				job.getInfo().getJobOptions().getClusterOptions(),
				job.getInfo().getConnectionStartParameters(),
				coreEngineProvider,
				jobPersistentProvider,
				job.getInfo().getJobOptions().getBandwidthOptions().getMode(),
				job.getInfo().getJobOptions().getBandwidthOptions().getLimit(),
				realizableLowLevelprovider,
				null);

			// The connection is queued for deletion before the replica set, which is the reverse
			// of the build order in createNewBackUpConnection.
			getSequencer().delete(reverseConnectionDestroyer);
			getSequencer().delete(reverseRepsetRealiable);
		}

		createNewBackUpConnection(job);
	}

	void createNewBackUpConnection(FullServerJob job)
	{
		RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(getLowLevelStates());
		JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
		// Unlike the provider above, this one always uses the reserved addresses, whatever the
		// backup connection option says.
		CoreEngineProvider coreEngineProvider = new CoreEngineProvider(job.getDao().getServiceGateway(), job.getDao().getLocalCoreEngine(), job.getId(), 
			job.getJobInfo().getOptions().getSystemStateOptions().getSourceReservedAddress(), job.getJobInfo().getOptions().getSystemStateOptions().getTargetReservedAddress());

		// The target definition is fetched before the option check, so the SSM module is called
		// even when no backup connection is created.
		String targetSystemStateConfiguration = job.getDao().getSSMModule().systemStateDefinition(job.getJobLog());
		ArrayOfPhysicalRule arrayOfPhysicalRule = null;
		ArrayOfstring transformPathList = null;

		if (job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()) {
			// this is done by swapping the reserved source and target addresses in the
			// system state options and building the system state on the source

			try {
				// The configuration is built from the target definition together with the source's
				// own definition, before the reserved addresses are swapped.
				job.getSourceCoreSystemState().buildSystemStateConfiguration(targetSystemStateConfiguration, job.getSourceCoreSystemState().getSystemStateDefinition());
				reverseSystemStateOptions(job);
			} catch (Exception e) {
				// Here the exception text is folded into the message, while the two handlers below
				// keep the exception as the cause.
				throw new RuntimeException("Could not create SSM configuration on source : " + e);
			}

			try {
				// Transform paths and rules are read only after the configuration is built and the
				// swapped options are set on the source.
				transformPathList = job.getSourceCoreSystemState().getTransformPaths();
			} catch (Exception e) {
				throw new RuntimeException("Unable to get transform paths on reverse connection", e);
			}

			try {
				arrayOfPhysicalRule = job.getSourceCoreSystemState().getSystemStateRules();
			} catch (Exception e) {
				throw new RuntimeException("Unable to get system state rules for reverse connection", e);
			}

			Realizable reverseRepsetCreator = new FullServerReverseRepset(coreEngineProvider, 
				arrayOfPhysicalRule, jobPersistentProvider, job.getJobLog(),
				job.getInfo().getJobType(), job.getId(), realizableLowLevelprovider, job.getBackupRepsetName());

			CheckableRealizable reverseConnectionCreator = new TargetToSourceConnectionForReverse(
				job.getJobLog(),
				job.getInfo().getJobOptions().getSystemStateOptions().getSourceReservedAddress(),
				job.getInfo().getJobOptions().getSystemStateOptions().getTargetReservedAddress(),
				job.getInfo().getJobOptions().getClusterOptions(),
				job.getInfo().getConnectionStartParameters(), coreEngineProvider, jobPersistentProvider,
				job.getInfo().getJobOptions().getBandwidthOptions().getMode(), job.getInfo().getJobOptions().getBandwidthOptions().getLimit(),
				realizableLowLevelprovider, transformPathList);

			// The replica set is built unconditionally and first, and the connection follows
			// through buildIfNeeded.
			getSequencer().build(reverseRepsetCreator);
			getSequencer().buildIfNeeded(reverseConnectionCreator);

			// The reserved-address step is queued only for a job that is not restoring.
			if (!job.isRestoring()) {
				Realizable reservedAddressManipulator = new ReservedAddressManipulator(coreEngineProvider, job.getJobLog());
				getSequencer().build(reservedAddressManipulator);
			}

			// The flag is reset whether or not the step above was queued, so a later run of this
			// state with the flag still false will queue it.
			job.setRestoring(false);
		}
	}
	
	/**
	 * Writing the options out and reading them back with Java serialization yields a separate
	 * copy, so only the copy gets swapped addresses. For example, source reserved A and target
	 * reserved B give a copy with source B and target A. If SystemStateOptions is not
	 * serializable, writeObject throws, and the caller wraps that failure.
	 */
	private void reverseSystemStateOptions(FullServerJob job) throws Exception {
		String targetReservedAddress = job.getJobInfo().getOptions().getSystemStateOptions().getTargetReservedAddress();
		String sourceReservedAddress = job.getJobInfo().getOptions().getSystemStateOptions().getSourceReservedAddress();

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteArrayOutputStream);
		out.writeObject(job.getJobInfo().getOptions().getSystemStateOptions());
		byte[] bytes = byteArrayOutputStream.toByteArray();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));

		SystemStateOptions systemStateReverseCopy = (SystemStateOptions) in.readObject();
		systemStateReverseCopy.setSourceReservedAddress(targetReservedAddress);
		systemStateReverseCopy.setTargetReservedAddress(sourceReservedAddress);

		try {
			// A failure to apply the copy on the source is rethrown unchecked, with the cause's
			// text added to the message.
			job.getSourceCoreSystemState().setSystemStateOptions(systemStateReverseCopy);
		} catch (Exception e) {
			throw new RuntimeException("Unable to set the system state options" + e);
		}
	}
}
