/*
 * Tears down the appliance's disk state when a job is deleted. destroy collects the partitions of
 * the job's disks, whether created or pre-existing, and passes them to one callback run by the
 * atomic disk operations service. The callback discovers which of them are attached, deactivates
 * the volume groups listed in the job's persistent provider, detaches the replica drives and
 * cleans the appliance LVM cache, in that order. Checked failures inside the callback leave it as
 * unchecked exceptions, and build does nothing.
 */
package com.selretec.uvra.job.realizables;

import com.google.common.base.Throwables;
import com.selretec.common.utils.Lvm;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.CheckAttachedDisksCommandType;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.JobDisks;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.atomicoperations.AtomicDiskOperationsService;
import com.selretec.uvra.job.atomicoperations.IAtomicDiskOperations;
import com.selretec.uvra.job.atomicoperations.RunWithResource;
import com.selretec.vimwrapper.VimDiskInfo;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * LvraDeleteDiskManager manages the disks for LVRA during the deleting
 * a job. 
 *
 */
public class LvraDeleteDiskManager implements Realizable {

	/**
	 * All collaborators are fixed at construction; the anonymous callback in destroy reads them
	 * through the enclosing instance.
	 */
	private final AtomicDiskOperationsService atomicDiskOperationService;
	private final String jobId;
	private final Log jobLog;
	private final DiskConfigurationProvider diskConfigurationProvider;
	private final VimServiceProvider vimServiceProvider;
	private final ReplicaConfiguration replicaConfiguration;
	private final LvraDiskBuilder jobDiskBuilder;
	private final CheckAttachedDisksBuilder checkAttachBuilder;
	private final Lvm lvm;
	private final JobPersistentProvider jobPersistentProvider;


	public LvraDeleteDiskManager(AtomicDiskOperationsService atomicDiskOperationService,
			String jobId, Log jobLog, DiskConfigurationProvider diskConfigurationProvider,
			VimServiceProvider vimServiceProvider, ReplicaConfiguration replicaConfiguration,
			LvraDiskBuilder jobDiskBuilder, CheckAttachedDisksBuilder checkAttachBuilder, Lvm lvm, JobPersistentProvider jobPersistentProvider) {
		this.atomicDiskOperationService = atomicDiskOperationService;
		this.jobId = jobId;
		this.jobLog = jobLog;
		this.diskConfigurationProvider = diskConfigurationProvider;
		this.vimServiceProvider = vimServiceProvider;
		this.replicaConfiguration = replicaConfiguration;
		this.jobDiskBuilder = jobDiskBuilder;
		this.checkAttachBuilder = checkAttachBuilder;
		this.lvm = lvm;
		this.jobPersistentProvider = jobPersistentProvider;
	}

	/**
	 * All work of this realizable happens in destroy.
	 */
	@Override
	public void build() throws Exception {
	}

	/**
	 * Tears down disk activity that occurs on the LVRA appliance. The steps go
	 * through the atomic disk operation service so that they are performed
	 * within one atomic operation.
	 * <p>
	 * The disks are discovered first, followed by deactivating the volume
	 * groups, followed by detaching the replica drives from the appliance and
	 * finally cleaning up the lvm cache on the appliance.
	 */
	@Override
	public void destroy() throws Exception {

		final JobDisks jobDisks = jobDiskBuilder.getJobDisks();

		// Partitions includes all the partitions of the PVs to be deleted (physical disks being deleted)
		final List<VimDiskInfo> physicalDisks = jobDisks.getPartitions(DiskOrigin.CreateOrPreExisting);

		diskConfigurationProvider.getVolumeGroups(DiskOrigin.CreateOrPreExisting);

		// Nothing runs when the callback is built, only when it is passed to the service at the
		// end of destroy; physicalDisks is final so the anonymous class can capture it.
		RunWithResource<IAtomicDiskOperations> workWithDisks = new RunWithResource<IAtomicDiskOperations>() {

			@Override
			public void runWithResource(
					IAtomicDiskOperations atomicDiskOperations) {
				
				jobLog.info("Deleting is commencing a series of disk operations performed atomically.");

				try {
					jobLog.info("Deleting is discovering block devices corresponding to the physical disks.");
					// Uses the mode that checks which disks are currently attached, not the
					// retry-until-all-attached mode LvmVolumes uses, and runs first so later steps
					// act on disks whose attachment has been checked.
					atomicDiskOperations.discoverBlockDevices(
							CheckAttachedDisksCommandType.DetermineWhichDisksAreCurrentlyAttached,
							physicalDisks, jobLog, checkAttachBuilder);
					jobLog.info("Deleting finished discovering block devices corresponding to the physical disks.");
					
					jobLog.info("Deleting is deactivating the Volume Groups.");
					// The names come from the persistent provider, which LvmVolumes fills with the
					// pre-existing group names and the created "<name>_job<jobId>" names; the
					// groups are deactivated before their drives are detached.
					atomicDiskOperations.deactivateVolumeGroups(
							jobPersistentProvider.getVolumeGroup(), jobLog, lvm);
					jobLog.info("Deleting finished deactivating the Volume Groups.");
					
					jobLog.info("Deleting is detaching replica drives from appliance.");
					atomicDiskOperations.detachReplicaDrivesFromAppliance(
							physicalDisks, vimServiceProvider, replicaConfiguration,
							jobDiskBuilder, jobLog, checkAttachBuilder);
					
					jobLog.info("Deleting finished detaching replica drives from appliance.");
					jobLog.info("Deleting is cleaning up the lvm cache on appliance.");
					// Runs last, after the replica drives have been detached.
					atomicDiskOperations.cleanUpApplianceLvmCache(
							diskConfigurationProvider, jobLog);
					jobLog.info("Deleting finished cleaning up the lvm cache on appliance.");
					
					
				} catch (Exception e) {
					// runWithResource declares no checked exceptions, so Guava rethrows
					// RuntimeExceptions and Errors unchanged and wraps any other exception in a
					// RuntimeException, which reaches the caller of destroy.
					throw Throwables.propagate(e);
				} finally {
					// Logged even when a step throws, so this line alone does not mean the steps
					// succeeded.
					jobLog.info("Deleting finished the atomic disk operations.");
				}
			}
		};
		
		// The four steps run inside this call, and any failure from them surfaces here.
		atomicDiskOperationService.doAtomicallywithAtomicDiskOperations(workWithDisks);
		
	}

	@Override
	public List<Verifier> getVerifiers(VerificationActivity activity) {
		return null;
	}

	@Override
	public String getBuildText() {
		return null;
	}

	@Override
	public String getDestroyText() {
		return "Performing Volume Group related processing";
	}

	@Override
	public Log getLog() {
		return jobLog;
	}

	/**
	 * These state hooks do nothing here, and destroy reports no low-level state itself.
	 */
	@Override
	public void addLowLevelStateForRealizable(
			String extendedLowLevelState) {

	}

	@Override
	public void updateLowLevelStateForRealizable(
			String extendedLowLevelState) {

	}

	@Override
	public void updateLowLevelStateForRealizableInError(
			String extendedLowLevelState) {

	}

}
