package com.selretec.uvra.job.realizables;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selretec.common.utils.Lvm;
import com.selretec.common.utils.Parted;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

/**
 * Knows how to configure the LVM on LVRA by creating the various logical
 * volumes, volume groups, and physical volume.
 * 
 */
public class LvmVolumes implements Realizable {

	private Lvm					lvm;
	private Parted				parted;
	private LvraDiskBuilder		jobDiskBuilder;
	private DiskConfigurationProvider diskConfigurationProvider;
	private Log					jobLog;
	private RealizableLevelExtendedLowLevelStateProvider	lowlevelProvider;
	private String				jobId;
	private AtomicDiskOperationsService	atomicDiskOperationsService;
	private CheckAttachedDisksBuilder checkAttachBuilder;
	private JobPersistentProvider jobPersistentProvider;

	/**
	 * 2097152 MB is 2 TiB (2048 × 1024 MB), the most an msdos (MBR) table can address with
	 * 512-byte sectors. A disk of exactly this size still gets msdos.
	 */
	private final long			TWOTBPARTITIONSIZEINMB	= 2097152;

	public LvmVolumes(Lvm lvm, Parted parted, LvraDiskBuilder jobDiskBuilder,
			Log jobLog, String jobId,
			DiskConfigurationProvider diskconfigurationProvider,
			RealizableLevelExtendedLowLevelStateProvider lowlevelProvider,
			AtomicDiskOperationsService atomicDiskOperationsService,
			CheckAttachedDisksBuilder checkAttachBuilder,
			JobPersistentProvider jobPersistentProvider) {
		this.lvm = lvm;
		this.parted = parted;
		this.jobDiskBuilder = jobDiskBuilder;
		this.jobLog = jobLog;
		this.jobId = jobId;
		this.diskConfigurationProvider = diskconfigurationProvider;
		this.lowlevelProvider = lowlevelProvider;
		this.atomicDiskOperationsService = atomicDiskOperationsService;
		this.checkAttachBuilder = checkAttachBuilder;
		this.jobPersistentProvider = jobPersistentProvider;
	}

	@Override
	public void build() throws Exception {
		// The state entry is removed only after success. On failure it is kept with ERROR health
		// and the exception is rethrown, so a failed build stays visible.
		lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateLVMVolumeCreateBuild
				.toString());
		try {
			createLvmVolumes();
		} catch (Exception e) {
			lowlevelProvider.updateExtendedLowLevelStateHealth(LowLevelStateMessageId.LowLevelStateLVMVolumeCreateBuild
					.toString(), Health.ERROR);
			throw e;
		}
		lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateLVMVolumeCreateBuild
				.toString());
	}

	/**
	 * Does most of the work needed to configure the LVM on the
	 * Appliance. The work to be done falls into two broad categories.
	 * <p>
	 * The first category is performed atomically: the block devices of
	 * all LVM physical disks are discovered, and any pre-existing Volume
	 * Groups are renamed to include the job ID so that there will not be
	 * any name clashes with volume groups on the Replica.
	 * <p>
	 * The second category involves disks that need to be created. A
	 * physical volume is created on the disk and then Volume Groups and
	 * logical volumes are created as necessary.
	 * 
	 * @throws Exception
	 */
	public void createLvmVolumes() throws Exception {

		JobDisks jobDisks = jobDiskBuilder.getJobDisks();

		// All LVM physical disks
		final List<VimDiskInfo> lvmPhysicalsAll = jobDisks.getLvmPhysicals(
				DiskOrigin.CreateOrPreExisting);

		// Logical Volumes / Volume Groups to be created
		List<VimDiskInfo> lvmPhysicalsToCreate = jobDisks.getLvmPhysicals(
				DiskOrigin.Create);

		// Physical Volumes, Logical Volumes, & Volume Groups which already
		// exist
		final List<VimDiskInfo> lvmPhysicalsPreExisting = jobDisks
				.getLvmPhysicals(DiskOrigin.PreExisting);

		final List<VolumeGroup> volumeGroupsPreExisting = diskConfigurationProvider
				.getVolumeGroups(DiskOrigin.PreExisting);

		// Seeds the persisted list with the names of pre-existing groups as they stand before
		// renaming. createVolumeGroups later appends the created groups, and delete deactivates
		// whatever this list holds.
		jobPersistentProvider.setVolumeGroup(volumeGroupNames(volumeGroupsPreExisting));

		RunWithResource<IAtomicDiskOperations> workWithDisks = new RunWithResource<IAtomicDiskOperations>() {

			@Override
			public void runWithResource(IAtomicDiskOperations atomicDiskOperations) {
				try {

					// Discover the block devices corresponding to all LVM
					// physical disks.
					if (!lvmPhysicalsAll.isEmpty()) {
						atomicDiskOperations.discoverBlockDevices(
								CheckAttachedDisksCommandType.
								RetryUntilAllDisksAreAttachedToApplianceAndReadable,
								lvmPhysicalsAll, jobLog, checkAttachBuilder);
					}

					// Any pre-existing appliance Volume Groups need to have
					// their names modified to be unique to this job.
					if (!lvmPhysicalsPreExisting.isEmpty()) {

						atomicDiskOperations.renameVolumeGroupsToIncludeJobId(
								lvm, volumeGroupsPreExisting,
								lvmPhysicalsPreExisting, jobId, jobLog,
								jobPersistentProvider);
					}

				} catch (Exception e) {
					// runWithResource cannot throw checked exceptions, so they are wrapped in a
					// RuntimeException that reaches build().
					throw Throwables.propagate(e);
				}
			}
		};

		// Work with the disks that need atomic disk operations
		atomicDiskOperationsService.doAtomicallywithAtomicDiskOperations(
				workWithDisks);

		// Partitioning and physical volume creation run after the atomic block, not inside it.
		createPhysicalVolumes(lvmPhysicalsToCreate);

		// We now need to map volume names to partition
		// names for volume groups

		Map<String, String> deviceMap = Maps.newHashMap();

		// For created partitions the assumption is that they all
		// end in 1 (like sdc1, sdd1, etc.)

		for (VimDiskInfo lvmPhysical : lvmPhysicalsToCreate) {
			// Maps the volume name to partition 1 of its disk, e.g. "/dev/sdc" -> "/dev/sdc1".
			// This matches the single partition that createPhysicalVolumes makes. Only created
			// disks are in this map.
			deviceMap.put(lvmPhysical.getVolumeName(),
					lvmPhysical.getBlockDevice() + "1");
		}

		List<VolumeGroup> volumeGroups = diskConfigurationProvider
				.getVolumeGroups(DiskOrigin.Create);

		// Volume groups must exist before logical volumes can be created in them.
		createVolumeGroups(deviceMap, volumeGroups, jobPersistentProvider);

		createLogicalVolumes(volumeGroups);
	}

	private void createPhysicalVolumes(List<VimDiskInfo> lvmPhysicals)
			throws Exception {
		if (lvmPhysicals.isEmpty()) {
			jobLog.info("No LVM physical volumes need to be created.");
			return;
		}

		for (VimDiskInfo lvmPhysical : lvmPhysicals) {
			String blockDevice = lvmPhysical.getBlockDevice();
			// Strictly greater, so disks over 2 TiB get GPT.
			if (lvmPhysical.getSizeMB() > TWOTBPARTITIONSIZEINMB) {
				jobLog.info("Creating a GPT partition on device : " + blockDevice);
				parted.makeTable(blockDevice, "gpt");
			} else {
				jobLog.info("Creating a MSDOS partition on device : " + blockDevice);
				parted.makeTable(blockDevice, "msdos");
			}

			parted.makeSinglePartition(blockDevice, "");
			// Partition 1 is the one partition made just above. The LVM and boot flags and the
			// physical volume all target it.
			parted.setLvmFlag(blockDevice, 1, true);
			if (lvmPhysical.isBoot()) {
				parted.setBootFlag(blockDevice, 1, true);
			}
			lvm.createPhysicalVolume(blockDevice + "1");
		}
	}

	private void createVolumeGroups(Map<String, String> deviceMap,
			List<VolumeGroup> volumeGroups, JobPersistentProvider jobPersistentProvider) throws Exception {
		if (volumeGroups.isEmpty()) {
			jobLog.info("No Volume Groups need to be created.");
			return;
		}

		for (VolumeGroup volumeGroup : volumeGroups) {
			List<String> devices = Lists.newArrayList();
			// The "_job" + jobId suffix keeps names unique per job, e.g. "data" in job 42 becomes
			// "data_job42". createLogicalVolumes must build the same name.
			String volumeGroupName = volumeGroup.getName() + "_job" + jobId;
			for (PhysicalVolume physicalVolume : volumeGroup
					.getPhysicalVolume().getPhysicalVolume()) {
				// Yields null for a physical volume that is not among the created disks in
				// deviceMap.
				String physicalDevice = deviceMap.get(physicalVolume.getName());
				devices.add(physicalDevice);
				jobLog.info("Creating Volume Group : "
						+ volumeGroupName + " on physical volume : " + physicalDevice);
			}
			lvm.createVolumeGroup(volumeGroupName, devices);
			// Names are added to the in-memory list per group but saved only once, after every
			// group succeeds.
			jobPersistentProvider.getVolumeGroup().add(volumeGroupName);
		}
		jobPersistentProvider.save();
	}

	private void createLogicalVolumes(List<VolumeGroup> volumeGroups)
			throws Exception {
		boolean didCreate = false;
		for (VolumeGroup volumeGroup : volumeGroups) {
			for (LogicalVolume logicalVolume : volumeGroup.getLogicalVolume()
					.getLogicalVolume()) {
				String logicalVolumeName = logicalVolume.getLogicalVolumeName();
				// Must match the name built in createVolumeGroups, or the logical volume targets a
				// group that does not exist.
				String volumeGroupName = volumeGroup.getName() + "_job" + jobId;
				jobLog.info("Creating Logical Volume : " + logicalVolumeName
						+ " on Volume Group : " + volumeGroupName);
				lvm.createLogicalVolume(logicalVolume, volumeGroupName);
				didCreate = true;
			}
		}

		// didCreate only drives this log line. An empty group list, or groups with no logical
		// volumes, both end here.
		if (!didCreate) {
			jobLog.info("No logical volumes needed to be created.");
		}
	}

	@Override
	public void destroy() throws Exception {
		// Nothing is torn down
	}

	@Override
	public List<Verifier> getVerifiers(VerificationActivity activity) {
		return null;
	}

	@Override
	public String getBuildText() {
		return ("Setting up the LVM by creating logical volumes, "
				+ "volume groups and physical volume");
	}

	@Override
	public String getDestroyText() {
		return ("tearing down LVM -- should not have been called");
	}

	@Override
	public Log getLog() {
		return jobLog;
	}

	@Override
	public void addLowLevelStateForRealizable(String extendedLowLevelState) {
	}

	@Override
	public void updateLowLevelStateForRealizable(String extendedLowLevelState) {
	}

	@Override
	public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {
	}

	private List<String> volumeGroupNames(List<VolumeGroup> volumeGroups) {

		List<String> result = new ArrayList<String>();
		for (VolumeGroup v : volumeGroups) {

			// Adds the names as given, without the job suffix.
			result.add(v.getName());
		}

		return result;
	}

}
