/*
 * Declares the LVM actions the jobs use: creating physical volumes, groups and logical volumes,
 * then scanning, activating, renaming and checking groups. Most throw when the operation fails,
 * while the activation calls can report failure as false instead.
 */
package com.selretec.common.utils;

import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;

/**
 * The LVM operations the jobs run on this host.
 */
public interface Lvm {
    void createPhysicalVolume(String device) throws Exception;

    void createVolumeGroup(String volumeGroupName, List<String> devices) throws Exception;

    /**
     * Creates the logical volume named by getLogicalVolumeName, of getDesiredSize bytes.
     */
    void createLogicalVolume(LogicalVolume logicalVolume, String volumeGroupName) throws Exception;

    /**
     * Rescans block devices so LVM learns of volume groups on disks that have newly become
     * visible.
     */
    void doVgscan() throws Exception;

    /**
     * Returns the volume group of the physical volume on the device, or null when the device is
     * no physical volume or belongs to no group.
     */
    String getVolumeGroupNameAssociatedWithBlockDevice(String blockDevice) throws Exception;

    /**
     * Waits until LVM reports the volume group, and throws when it does not within the retry
     * limit.
     */
    void waitForVolumeGroupToBePresent(String volumeGroupName) throws Exception;

    /**
     * Returns whether the group was deactivated. With throwOnFailure a failure throws instead.
     */
    boolean deActivateVolumeGroup(String volumeGroupName, boolean throwOnFailure) throws Exception;

    /**
     * Returns whether the group was activated. With throwOnFailure a failure throws instead.
     */
    boolean activateVolumeGroup(String volumeGroupName, boolean throwOnFailure) throws Exception;

    /**
     * isVolumeGroupRenamed can confirm the result using the new name and the logical volumes
     * expected in it.
     */
    void renameVolumeGroup(String volumeGroupName, String newVolumeGroupName) throws Exception;

    /**
     * Whether a volume group of that name exists and holds every named logical volume.
     */
    boolean isVolumeGroupRenamed(String volumeGroupName, List<String> logicalVolumeNames) throws Exception;
}
