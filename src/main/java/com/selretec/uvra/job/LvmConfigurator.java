/*
 * Rewrites the LVM and volume settings inside job options in place by changing the lists the
 * option objects hand out. modifyLVMOptionsToIncludePhysicalVolume rebuilds each volume group's
 * physical volume list. It either makes one volume per preexisting disk path, using the first
 * listed volume as a prototype, or splits the group's source size into maximum-size disks plus a
 * remainder disk. modifyVolumesForTestProvisioning appends partition numbers to device paths
 * shared by volumes and physical volumes. modifyOptionsDesiredSizeToRounded rounds sizes up to a 4
 * MB step, and excludeVolumesInCaseExcludedByRule drops volumes named by recursive exclude rules.
 */
package com.selretec.uvra.job;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.selretec.common.utils.StorageUnit;
import com.selretec.vimwrapper.DatastorePathnameHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.datacontract.schemas._2004._07.doubletake_core.InclusionMode;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.RecursionMode;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfVolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ArrayOfVolumeOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

public class LvmConfigurator {

	// Physical extent size of 4 MB
	private long PHYSICAL_EXTENT_SIZE = 4 * StorageUnit.MB. getBytes();
	
	
	/**
	 * Holds a byte count, four times StorageUnit.MB bytes; getNearestRoundedSize rounds up to a
	 * multiple of it.
	 */
	private long ROUND_SIZE_MB = 4 * StorageUnit.MB. getBytes();

	
	/**
	 * Each volume group takes one of three paths: preexisting disk paths, a single plain physical
	 * volume to split by size, or renaming listed volumes that carry a preexisting path. Returns
	 * the same LvmOptions it changed, or null when the job has none. Throws
	 * IllegalArgumentException when preexisting paths are set but the group has no physical volume
	 * list.
	 */
	public LvmOptions modifyLVMOptionsToIncludePhysicalVolume(
			JobOptions jobOptions) {
		LvmOptions lvmOptions = jobOptions.getVRAOptions().getLvmOptions();
		if(lvmOptions != null)
		{
	      ArrayOfVolumeGroup volumeGroupArray = lvmOptions.getVolumeGroup();
	      if (volumeGroupArray != null)
	      {
	    	List<VolumeGroup> volumeGroupList = volumeGroupArray.getVolumeGroup();
	    	
	    	// Declared outside the group loop, so generated names keep counting across groups: if
	    	// group A gets PhysicalVolume0 to PhysicalVolume2, group B starts at PhysicalVolume3.
	    	// Only the size-splitting path advances it.
	    	int numberOfPhysicalDiskAttached = 0;
	    	for (VolumeGroup volumeGroup:volumeGroupList)
	    	{
	    		// Presence of PreexistingDisksPath indicates this volume group
	    		// contains preexisting disks.  In that case, we must ignore
	    		// anything specified in the PhysicalVolume section, except for
	    		// a single PhysicalVolume object which will be used as a 
	    		// YML prototype for physical volumes backed by preexisting VMDKs
	    		// (i.e. a preexisting PhysicalVolume object).
	    		List<String> preExistingDiskPaths = volumeGroup.getPreexistingDisksPath() == null ? null : volumeGroup.getPreexistingDisksPath().getString();
	    		if ((preExistingDiskPaths != null) && !preExistingDiskPaths.isEmpty())
	    		{
	    			// Preexisting VMDKs are going to become PhysicalVolumes.
	    			// But we start out with a single PhysicalVolume object to use
	    			// as prototype YML.
	    			
	    			PhysicalVolume prototypePhysicalVolume = null;
	    			// A non-null but empty list still passes this check, and get(0) then throws
	    			// IndexOutOfBoundsException.
	    			if ((volumeGroup.getPhysicalVolume() != null) && (volumeGroup.getPhysicalVolume().getPhysicalVolume() != null))
	    			{
	    				// Assume the first physical volume in the list is the one we're to use as a prototype
	    				prototypePhysicalVolume = volumeGroup.getPhysicalVolume().getPhysicalVolume().get(0);
	    				// The prototype reference is kept before clearing, so its fields stay
	    				// readable; afterwards the list holds one new volume per preexisting path,
	    				// in path order.
	    				volumeGroup.getPhysicalVolume().getPhysicalVolume().clear();
	    				
	    				for (String preExistingDiskPath:preExistingDiskPaths)
	    				{
	    					PhysicalVolume prePV = new PhysicalVolume();
	    					prePV.setPreexistingDiskPath(preExistingDiskPath);
	    					// Generate a default name for this physical volume based on the vmdk name
	    					String preExistingDiskPathWithoutDatastoreName = DatastorePathnameHelper.trimDatastoreName(preExistingDiskPath);
	    					prePV.setName(DatastorePathnameHelper.extractBaseFilename(preExistingDiskPathWithoutDatastoreName));

	    					// Only the virtual disk path and disk controller type are copied from the prototype
	    					prePV.setVirtualDiskPath(prototypePhysicalVolume.getVirtualDiskPath());
	    					// Unlike createAndAttachPhysicalVolume, no desired size or
	    					// provisioning type is set on these volumes.
	    					prePV.setDiskControllerType(prototypePhysicalVolume.getDiskControllerType());
	    					
	    					volumeGroup.getPhysicalVolume().getPhysicalVolume().add(prePV);
	    				}
	    			}
	    			else
	    			{
	    				// For preexisting disks, you must provide one PhysicalVolume in order to specify things like diskcontroller
	    				throw new IllegalArgumentException("If VolumeGroup.PreexistingDisksPath is set, then there should be" +
	    						"one PhysicalVolume provided as a prototype.");
	    			}
	    		} 
	    		else
	    		{
	    			// Check if only 1 physical volume is listed and it has no preexisting disk path
	    			if ((volumeGroup.getPhysicalVolume() != null)
	    					&& (volumeGroup.getPhysicalVolume()
	    							.getPhysicalVolume() != null)
	    					&& (volumeGroup.getPhysicalVolume().getPhysicalVolume()
	    							.size() == 1)
	    					&& ((volumeGroup.getPhysicalVolume().getPhysicalVolume().get(0).getPreexistingDiskPath() == null) ||
	    							(volumeGroup.getPhysicalVolume().getPhysicalVolume().get(0).getPreexistingDiskPath().isEmpty())))
	    			{

	    				// Worked example with a 4 MB extent, max 1024 MB and source 2500 MB:
	    				// usable size is 1020 MB, 2500 / 1020 gives 2 full disks of 1024 MB, and
	    				// 2500 % 1020 = 460 plus 4 gives a last disk of 464 MB.
	    				long maxPhysicalVolumeSize = volumeGroup
	    						.getMaxPhysicalVolumeSize();
	    				long totalVolumeGroupSize = volumeGroup
	    						.getSourceVolumeGroupSize();

	    				// Subtract one physical extent from the max physical
	    				// volume size
	    				long maxPhysicalVolumeSizeAvailable = maxPhysicalVolumeSize
	    						- PHYSICAL_EXTENT_SIZE;

	    				// Split the volume group into physical volumes of the
	    				// max size plus one for the remainder
	    				int numberOfPVOfMaxPhysicalSize = (int) (totalVolumeGroupSize / maxPhysicalVolumeSizeAvailable);
	    				// The maximum must exceed one extent, or the usable size is zero or
	    				// negative; zero makes the long division throw ArithmeticException.
	    				long lastDiskSize = 0;
	    				// A source smaller than the usable size yields no full disks, so the whole
	    				// group fits in one disk of source size plus one extent.
	    				if (numberOfPVOfMaxPhysicalSize == 0)
	    				{
	    					lastDiskSize = totalVolumeGroupSize
	    							+ PHYSICAL_EXTENT_SIZE;
	    				} else
	    				{
	    					// An exact multiple leaves remainder 0, so the last disk is still
	    					// created with just one extent, 4 MB.
	    					lastDiskSize = totalVolumeGroupSize
	    							% maxPhysicalVolumeSizeAvailable
	    							+ PHYSICAL_EXTENT_SIZE;
	    				}

	    				// Assume the existing physical volume in the list is the one we're to use as a prototype
	    				// and then empty out the physical volume list.
	    				PhysicalVolume prototypePV = volumeGroup.getPhysicalVolume()
	    						.getPhysicalVolume().get(0);
	    				volumeGroup.getPhysicalVolume().getPhysicalVolume().clear();

	    				// Full disks get maxPhysicalVolumeSize itself, not the usable size, so
	    				// each keeps its one-extent reserve.
	    				while (numberOfPVOfMaxPhysicalSize > 0)
	    				{
	    					createAndAttachPhysicalVolume(numberOfPhysicalDiskAttached,
	    							maxPhysicalVolumeSize, volumeGroup, prototypePV);
	    					numberOfPVOfMaxPhysicalSize--;
	    					numberOfPhysicalDiskAttached++;
	    				}

	    				// The remainder disk is always attached, even when it only holds the
	    				// extent reserve.
	    				createAndAttachPhysicalVolume(numberOfPhysicalDiskAttached,
	    						lastDiskSize, volumeGroup, prototypePV);
	    				numberOfPhysicalDiskAttached++;
	    			}
	    			else if ((volumeGroup.getPhysicalVolume() != null) && (volumeGroup.getPhysicalVolume().getPhysicalVolume() != null))
	    			{
	    				// Covers every other list shape. Each given volume that has a preexisting
	    				// disk path is renamed from it.
	    				for (PhysicalVolume givenPv : volumeGroup.getPhysicalVolume().getPhysicalVolume())
	    				{
	    					if ((givenPv.getPreexistingDiskPath() == null) || givenPv.getPreexistingDiskPath().isEmpty())
	    						continue;
	    					// Generate a default name for this physical volume based on the vmdk name
	    					String preExistingDiskPathWithoutDatastoreName = DatastorePathnameHelper.trimDatastoreName(givenPv.getPreexistingDiskPath());
	    					givenPv.setName(DatastorePathnameHelper.extractBaseFilename(preExistingDiskPathWithoutDatastoreName));
	    				}
	    			}
	    		}
	    	}
	      }
		}
		// The same object that was passed in through jobOptions, now modified, or null.
		return lvmOptions;
	}
	
	/**
	 * Appends a partition number per original device path, shared across volumes and then physical
	 * volumes. Example: volumes /dev/sdb and /dev/sdb, then a physical volume /dev/sdb, become
	 * /dev/sdb1, /dev/sdb2 and /dev/sdb3. The map is keyed by the path before the suffix is added.
	 */
	public LvmOptions modifyVolumesForTestProvisioning(CreateOptions createOptions) {

		LvmOptions lvmOptions = createOptions.getJobOptions().getVRAOptions().getLvmOptions();
		ArrayOfVolumeOptions volumes = createOptions.getJobOptions().getVRAOptions().getVolumes();
		
		Map<String, Integer> uniqueBlockDevices = new HashMap<String, Integer>();
		
		for (VolumeOptions volume : volumes.getVolumeOptions()) {
			if(uniqueBlockDevices.containsKey(volume.getPath())) {
				Integer partition = uniqueBlockDevices.get(volume.getPath());
				// The counter is incremented before it is stored and appended, so a second use of
				// a path gets 2.
				uniqueBlockDevices.put(volume.getPath(), ++partition);
				volume.setPath(volume.getPath() + partition);				
			} else {
				uniqueBlockDevices.put(volume.getPath(), 1);
				// Appending the char '1' in string concatenation adds the digit 1.
				volume.setPath(volume.getPath() + '1');
			}
		}
		
		// Only the LvmOptions object is null-checked here; the volume list, group array and
		// physical volume lists are used directly.
		if(lvmOptions != null) {
			ArrayOfVolumeGroup volumeGroupArray = lvmOptions.getVolumeGroup();
			for (VolumeGroup volumeGroup : volumeGroupArray.getVolumeGroup()) {
				for (PhysicalVolume physicalVolume : volumeGroup.getPhysicalVolume().getPhysicalVolume()) {
					if(uniqueBlockDevices.containsKey(physicalVolume.getPath())) {
						Integer partition = uniqueBlockDevices.get(physicalVolume.getPath());
						uniqueBlockDevices.put(physicalVolume.getPath(), ++partition);
						physicalVolume.setPath(physicalVolume.getPath() + partition);				
					} else {
						uniqueBlockDevices.put(physicalVolume.getPath(), 1);
						physicalVolume.setPath(physicalVolume.getPath() + '1');
					}			
				}
			}
		} 
		return lvmOptions;
	}
	
	/**
	 * Rounds the group source size, every logical volume's desired size and, even without LVM
	 * options, every volume option's desired size. Physical volume sizes are left as they are.
	 */
	public void modifyOptionsDesiredSizeToRounded(JobOptions jobOptions) {
		LvmOptions lvmOptions = jobOptions.getVRAOptions().getLvmOptions();
		if(lvmOptions != null)
		{
	      ArrayOfVolumeGroup volumeGroupArray = lvmOptions.getVolumeGroup();
	      if (volumeGroupArray != null) {
	    	  List<VolumeGroup> volumeGroupList = volumeGroupArray.getVolumeGroup();
	    	  for(VolumeGroup volumeGroup :volumeGroupList) {
	    		  volumeGroup.setSourceVolumeGroupSize(getNearestRoundedSize(volumeGroup.getSourceVolumeGroupSize()));
	    		  for (LogicalVolume logicalVolume : volumeGroup.getLogicalVolume().getLogicalVolume()) {
	    				logicalVolume.setDesiredSize(getNearestRoundedSize(logicalVolume.getDesiredSize()));		
	    			}
	    	  }
	      }
		}
		List<VolumeOptions> volumeOptionsList = jobOptions.getVRAOptions().getVolumes().getVolumeOptions();
		for(VolumeOptions volumeOptions :volumeOptionsList) {
			volumeOptions.setDesiredSize(getNearestRoundedSize(volumeOptions.getDesiredSize()));
		}
	}
	
	/**
	 * Only rules that are both EXCLUDE and RECURSIVE act, and the rule's path is matched against
	 * volume names rather than paths.
	 */
	public void excludeVolumesInCaseExcludedByRule(JobOptions jobOptions) {
		List<PhysicalRule> physicalRuleList =jobOptions.getWorkload().getPhysicalRules().getPhysicalRule();
		for(PhysicalRule physicalRule : physicalRuleList) {
			if(physicalRule.getInclusion().equals(InclusionMode.EXCLUDE) && physicalRule.getRecursion().equals(RecursionMode.RECURSIVE)) {
				removePartionOrLogicalVolume(physicalRule.getPath(), jobOptions);
			}
		}
		
	}

	/**
	 * Removes logical volumes whose name equals the path from every group. It then removes every
	 * group left with no logical volumes, including groups that had none beforehand. Finally it
	 * removes volume options with that name.
	 */
	private void removePartionOrLogicalVolume(final String path, JobOptions jobOptions) {

		LvmOptions lvmOptions = jobOptions.getVRAOptions().getLvmOptions();
		if(lvmOptions != null) {
			List<VolumeGroup> volumeGroups = lvmOptions.getVolumeGroup().getVolumeGroup();
			for (VolumeGroup volumeGroup : volumeGroups) {
				Iterables.removeIf(volumeGroup.getLogicalVolume().getLogicalVolume(), new Predicate<LogicalVolume>() {
					@Override
					public boolean apply(LogicalVolume input) {
						
						if(input.getName().equals(path))
							return true;
						else
							return false;
					}
				});
			}			
			Iterables.removeIf(lvmOptions.getVolumeGroup().getVolumeGroup(), new Predicate<VolumeGroup>() {
				@Override
				public boolean apply(VolumeGroup input) {
					if(input.getLogicalVolume().getLogicalVolume().isEmpty())
						return true;
					else
						return false;
				}
			});
		}		

		List<VolumeOptions> volumeOptionsList = jobOptions.getVRAOptions().getVolumes().getVolumeOptions();
		Iterables.removeIf(volumeOptionsList, new Predicate<VolumeOptions>() {
		@Override
		public boolean apply(VolumeOptions input) {
			if(input.getName().equals(path))
				return true;
			else
				return false;
		}
	});
		
	}

	/**
	 * Rounds up to the next multiple of the 4 MB step: 10 MB gives 10 % 4 = 2, so 10 + (4 - 2) =
	 * 12 MB, while 8 MB is returned unchanged.
	 */
	protected long getNearestRoundedSize(long maxPhysicalVolumeSize) {
		if(maxPhysicalVolumeSize % ROUND_SIZE_MB == 0)
			return maxPhysicalVolumeSize;
		else {
			long roundedToNearestMB = maxPhysicalVolumeSize + (ROUND_SIZE_MB - (maxPhysicalVolumeSize % ROUND_SIZE_MB));
			return roundedToNearestMB;
		}
	}

	/**
	 * Appends a new volume named from the sanitized group name and PVNumber, for example "vg-data"
	 * and 0 give "vg_data_PhysicalVolume0". Its virtual disk path, controller type and
	 * provisioning type come from the prototype, and its size comes from diskSize.
	 */
	private void createAndAttachPhysicalVolume(
			int PVNumber, long diskSize, VolumeGroup volumeGroup,
			PhysicalVolume defautPhysicalVolume) {
		
		String sanitizedVolumeGroupName = sanitizeVolumeGroupName(volumeGroup.getName());
		PhysicalVolume newPhysicalVolume = new PhysicalVolume();
		newPhysicalVolume.setName(sanitizedVolumeGroupName + "_PhysicalVolume"+PVNumber);
		newPhysicalVolume.setVirtualDiskPath(defautPhysicalVolume.getVirtualDiskPath());
		newPhysicalVolume.setDesiredSize(diskSize);
		newPhysicalVolume.setDiskControllerType(defautPhysicalVolume.getDiskControllerType());
		newPhysicalVolume.setDiskProvisioningType(defautPhysicalVolume.getDiskProvisioningType());
		
		volumeGroup.getPhysicalVolume().getPhysicalVolume().add(newPhysicalVolume);
	}

	/**
	 * \W matches any character outside letters, digits and underscore; each one becomes an
	 * underscore, so "vg.root 1" becomes "vg_root_1".
	 */
	static Pattern nonAlphaNumerics = Pattern.compile("\\W");
	private String sanitizeVolumeGroupName(String unsanitizedVolumeGroupName) {
		Matcher m = nonAlphaNumerics.matcher(unsanitizedVolumeGroupName);
		// replaceAll resets the matcher, so the earlier find does not cause the first match to be
		// skipped.
		if(m.find()) {
			return m.replaceAll("_");
		} else {
			return unsanitizedVolumeGroupName;
		}
	}
	
	
}
