package com.selretec.job.serviceproviders;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selretec.uvra.job.DatastoreLookup;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.VolumeOptionsHelper;
import com.selretec.vimwrapper.DatastorePathnameHelper;
import com.selretec.vimwrapper.PrestagingHelperBase;
import com.selretec.vimwrapper.VirtualDiskType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.datacontract.schemas._2004._07.doubletake_core.Volume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

/**
 * Manifests the disks of a job gleaned from the Job persistent state.
 */
public class DiskConfigurationProvider {
                
    /**
     * Keys match exactly and are case-sensitive. Both "Flat Disk" and "Flat" give FLAT, while
     * "flat" or "Thin Disk" are rejected by convertDiskControllerTypeString.
     */
    private final ImmutableMap<String, VirtualDiskType> STRING_TO_VIRTUAL_DISK_TYPE = new ImmutableMap.Builder<String, VirtualDiskType>().
            put("Flat Disk", VirtualDiskType.FLAT).
            put("Flat"     , VirtualDiskType.FLAT).
            put("Thick", VirtualDiskType.THICK).
            put("Thin"    , VirtualDiskType.THIN).
            build();

    /**
     * Returns the VirtualDiskType for a disk type string (e.g., "Flat").
     * @param diskControllerTypeAsString
     * @return the VirtualDiskType mapped to the given string.
     */
    public VirtualDiskType convertDiskControllerTypeString(String diskControllerTypeAsString) {
        // A null or unknown string finds no entry and throws rather than falling back to a default
        // type.
        VirtualDiskType foundVal = STRING_TO_VIRTUAL_DISK_TYPE.get(diskControllerTypeAsString);
        if (null == foundVal)
            throw new RuntimeException("Invalid disk type: " + diskControllerTypeAsString);
        return foundVal;
    }
    
    /**
     * Held by reference and never copied: getVolumeOptions hands out this same list, and the
     * setters below change its elements in place.
     */
    private List<VolumeOptions> partitionVolumeList;
    private LvmOptions lvmOptions;
    
    /**
     *
     * @param partitionVolumeList Non-null; a list of partitions, preferably mutable.
     * @param lvmOptions Null or optional LVM configuration.
     */
    public DiskConfigurationProvider(
            List<VolumeOptions> partitionVolumeList, 
            LvmOptions lvmOptions) { 
        
        this.partitionVolumeList = partitionVolumeList;
        this.lvmOptions = lvmOptions;
    }

    /**
     * Directly return the VolumeOptions found in the persistent state.
     * @return Non-null; possibly empty list.
     */
    public List<VolumeOptions> getVolumeOptions() {
        return partitionVolumeList;
    }
    
    /**
     * @return Non-null; possibly empty list.
     */
    public List<LogicalVolume> getLogicalVolumes() {
        // A VG with a null or empty PV list never reaches this result, even for
        // CreateOrPreExisting, because getVolumeGroups adds a VG only while walking its PVs.
        List<VolumeGroup> volumeGroups = getVolumeGroups(DiskOrigin.CreateOrPreExisting);
        List<LogicalVolume> logicalVolumes = Lists.newArrayList();
        for (VolumeGroup volumeGroup: volumeGroups) {
            // Requires a non-null logical-volume container on every returned VG. Output order
            // follows the VG set's iteration order, which is not stable.
            logicalVolumes.addAll(volumeGroup.getLogicalVolume().getLogicalVolume());
        }
        return logicalVolumes;
    }
    
    /**
     * Each VolumeGroup has a unique name, so return VolumeGroup names wrapped in a list.
     * If the VolumeGroup is not of type diskOrigin, then it will not be returned.
     * @param diskOrigin CreateOrPreExisting if you want all of the volume groups. Otherwise, only those of the
     * specified type will be returned.
     * @return Non-null; possibly empty list.
     */
    public List<String> getVolumeGroupNames(DiskOrigin diskOrigin) {
        List<VolumeGroup> volumeGroupList = getVolumeGroups(diskOrigin);
        List<String> volumeGroupNameList = Lists.newArrayList();
        for (VolumeGroup volumeGroup : volumeGroupList) {
            volumeGroupNameList.add(volumeGroup.getName());
        }
        return volumeGroupNameList;
    }
    
    /**
     * There are 2 types of volumes: partition volumes and LVM volumes.  This method pulls out only partition volumes,
     * returning them in a list of Volume.
     * @return Non-null; possibly empty list.
     */
    public List<Volume> getPartitionVolumes() {
        List<VolumeOptions> volumeOptionsList = getVolumeOptions();
        List<Volume> partitionVolumes = Lists.newArrayList();
        // The result holds the same VolumeOptions objects as the partition list, not copies.
        for (VolumeOptions volumeOption : volumeOptionsList) {
            ((List) partitionVolumes).add(volumeOption);
        }
        return partitionVolumes;
    }
    
    /**
     * Each VG is assigned at least one logical volume. For our disk, we get a list of logical volumes names for the
     * given volume group (VG).
     * @param volumeGroup If null, returns an empty list.
     * @return Non-null list of logical volume names assigned to volumeGroup.
     */
    public List<String> getLogicalVolumesOfVolumeGroup(String volumeGroup) {
        Map<String, List<String>> logicalVolumeNamesVersusVolumeGroup = getLogicalVolumeNamesVersusVolumeGroup(DiskOrigin.CreateOrPreExisting);
        for (Map.Entry<String, List<String>> entry : logicalVolumeNamesVersusVolumeGroup.entrySet()) {
            // A null volumeGroup never equals a key, so it falls through to a new empty list.
            if (entry.getKey().equals(volumeGroup))
                return entry.getValue();
        }
        return Lists.newArrayList();
    }
    
    /**
     * Each VG is assigned at least one logical volume. For our disk, we get a list of lists of logical volume names
     * for each volume group.
     * @return Returned map's elements are keys: volumeGroupName, values: Non-null list of logical volume names 
     * assigned to volumeGroup.
     */
    public Map<String, List<String>> getLogicalVolumeNamesVersusVolumeGroup(DiskOrigin diskOrigin) {
        Map<String, List<String>> volumeGroupMap = new HashMap<String, List<String>>();
        List<VolumeGroup> volumeGroupList = getVolumeGroups(diskOrigin);
        
        for (VolumeGroup volumeGroup : volumeGroupList) {
            List<String> logicalVolumeNameList = Lists.newArrayList();
            List<LogicalVolume> logicalVolumeList = volumeGroup.getLogicalVolume().getLogicalVolume();
            for(LogicalVolume logicalVolume: logicalVolumeList) {
                logicalVolumeNameList.add(logicalVolume.getLogicalVolumeName());
            }
            // VGs sharing a name collapse into one entry, and the later VG's list replaces the
            // earlier one.
            volumeGroupMap.put(volumeGroup.getName(), logicalVolumeNameList);
        }
        return volumeGroupMap;
    }
    
    //gather partition volumes and physical volumes into one list
    public List<VolumeOptions> concatenateAllPhysicalDisks() {
        // PhysicalVolume must be a VolumeOptions subtype for this merge to type-check. Partitions
        // come first, then PVs, in a new list whose elements are shared.
        return Lists.newArrayList(Iterables.concat(getVolumeOptions(), getPhysicalVolumes()));
    }
    
    /**
     * Get all the physical volumes of the LVM volume groups.
     * @return a non-null list of all the physical volumes described. They're specified as PV tags beneath VG tag.
     */
    List<PhysicalVolume> getPhysicalVolumes() {
        if (lvmOptions == null) {
            return Lists.newArrayList();
        }
        List<VolumeGroup> volumeGroups = getVolumeGroups(DiskOrigin.CreateOrPreExisting);
        List<PhysicalVolume> physicalVolumes = Lists.newArrayList();
        for(VolumeGroup volumeGroup : volumeGroups) {
            // Non-null here because getVolumeGroups skips any VG whose PV container is null.
            physicalVolumes.addAll(volumeGroup.getPhysicalVolume().getPhysicalVolume());
        }
        return physicalVolumes;
    }
    
    /**
     * gather partition volumes, physical volumes, and logical volumes into one list to pass to connections
     * @return Returned list is mutable.
     */
    public List<VolumeOptions> concatenateAllDisksWithLogical() {
        // Order is partitions, then PVs, then LVs. Each call builds a new list, but its elements
        // are the live objects.
        return Lists.newArrayList(Iterables.concat(getVolumeOptions(), getPhysicalVolumes(), getLogicalVolumes()));
    }
    
    /**
     * Basically makes a unique set of VolGroups, iterating over VolGroups -> PVs -> for each matching PV, add its VG
     * to a unique set.
     * @param diskOrigin CreateOrPreExisting if you want all of the volume groups. Otherwise, only those of the
     * specified type will be returned.
     * @return Non-null; possibly empty list.
     */
    public List<VolumeGroup> getVolumeGroups(DiskOrigin diskOrigin) {
        if (lvmOptions == null) {
            return Lists.newArrayList();
        }
        
        // A VG is offered once per matching PV, and the set keeps a single copy. Any ordering is
        // lost.
        Set<VolumeGroup> tmpSet = Sets.newHashSet();

        for (VolumeGroup vg : lvmOptions.getVolumeGroup().getVolumeGroup()) {
            //the PV can be missing (e.g., off-line or missing disk); such VGs are skipped
            if (vg.getPhysicalVolume() == null) {
                continue;
            }
            for (PhysicalVolume pv : vg.getPhysicalVolume().getPhysicalVolume()) {
                // Inclusion needs only one matching PV. A VG with one preexisting and one new PV
                // is returned for both PreExisting and Create.
                switch(diskOrigin) {
                case PreExisting:
                    if (VolumeOptionsHelper.isPreexisting(pv)) {
                        tmpSet.add(vg); 
                    }
                    break;
                case Create:
                    if (!VolumeOptionsHelper.isPreexisting(pv)) {
                        tmpSet.add(vg); 
                    }
                    break;
                case CreateOrPreExisting:
                    tmpSet.add(vg); 
                    break;
                // A null diskOrigin makes the switch throw NullPointerException, but only when
                // some VG has at least one PV. Otherwise the method returns an empty list.
                default:
                    throw new RuntimeException("Unexpected DiskOrigin value: " + diskOrigin);
                }
            }
        }
        return Lists.newArrayList(tmpSet);
    }

    public LvmOptions getLvmOptions() {
        return lvmOptions;
    }


    /**
     * Returns "/boot" if a partition or logical volume has that name, otherwise "/".
     * @return Name of system volume, which should be either "/boot" or "/".
     */
    public String findBootVolumeName() {
        final String BOOT_VOLUME = "/boot";
        final String ROOT_VOLUME = "/";
        String bootVolume = ROOT_VOLUME;
        //search for boot through both the partitions and the logical volumes
        for (VolumeOptions volume: Lists.newArrayList(Iterables.concat(getVolumeOptions(),getLogicalVolumes()))) {
            if (BOOT_VOLUME.equals(volume.getName())) {
                bootVolume = BOOT_VOLUME;
                break;
            }
        }
        return bootVolume;
    }
    
    //updates the path of the volume given by its name "volumeName" in the in-memory representation
    public void setBlockDeviceInVO(String volumeName, String path) {
        // Only partitions and PVs are searched, not logical volumes, and only the first name match
        // is updated. No match leaves everything unchanged. Each volume checked before the match
        // needs a non-null name.
        for (VolumeOptions volOption : concatenateAllPhysicalDisks()) {
            if (volOption.getName().equals(volumeName)) {
                volOption.setPath(path);
                break;
            }
        }
    }
    
    /**
     * Updates the locations of all the moved preexisting volumes. The new locations are taken from the records of
     * moved VMDKs and matched against the full source paths of the preexisting volumes.
     * 
     * @param moveRecords a collection of records denoting the VMDKs that were moved and their destination paths
     * @param dsLookup used to find the datastore name for the VirtualDiskPath of each volume
     */
    public void updateLocationOfMovedPreexistingDisksInVO(
            final List<PrestagingHelperBase.VmdkMoveRecord> moveRecords, 
            DatastoreLookup dsLookup) {
        // Null means nothing moved; this is a no-op, as is an empty list.
        if (moveRecords == null)
            return;
        final Map<String, String> src2destination = Maps.newHashMapWithExpectedSize(moveRecords.size());
        for (PrestagingHelperBase.VmdkMoveRecord rec : moveRecords) {
            // If two records share a source path, the later destination wins.
            src2destination.put(rec.getFullSourcePath(), rec.getFullDestPath());
        }
        for (VolumeOptions volOption : concatenateAllPhysicalDisks()) {
            if (!VolumeOptionsHelper.isPreexisting(volOption))
                continue;
            // The key must be built in the same form as getFullSourcePath, datastore name
            // included, or the lookup misses and the path stays unchanged.
            final String myFullSourcePath = VolumeOptionsHelper.formatFullVmdkPathWithDatastoreName(
                    dsLookup.findDatastoreNameByVirtualDiskPath(volOption.getVirtualDiskPath()), 
                    volOption.getPreexistingDiskPath());
            final String dest = src2destination.get(myFullSourcePath);
            /*
             * If disk was moved 
             */
            if (dest != null) {
                // The data on this volume is now located at the reported destination.
                // Update our in-memory VolumeOptions to reflect the new relative path to volume.vmdk
                String destWithoutDatastoreNamePrepended = DatastorePathnameHelper.trimDatastoreName(dest);
                // The stored path has the datastore name trimmed, unlike the lookup key above.
                volOption.setPath(destWithoutDatastoreNamePrepended);
            }
        }
    }
}
