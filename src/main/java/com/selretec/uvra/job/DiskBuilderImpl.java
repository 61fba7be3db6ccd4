/*
 * Base class for disk builders. getJobDisks runs the subclass's computeJobDisks and then lets the
 * result force a boot volume if it needs to. Because getJobDisks is final, subclasses cannot skip
 * that step. Also provides boot-volume detection and hyphen escaping for LVM names.
 */
package com.selretec.uvra.job;

import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

public abstract class DiskBuilderImpl implements DiskBuilder {


    /**
     * A logical volume never counts as the boot volume, and a physical volume is judged through
     * its volume group. Any other volume counts when its name equals bootVolumeName.
     */
    protected boolean isBootVolume(String bootVolumeName, VolumeOptions vo, VolumeGroup volumeGroup) {
        String volumeName = vo.getName();
        if ((Object) vo instanceof LogicalVolume) {
            return false;
        } else if (vo instanceof PhysicalVolume) {
            return isBootablePhysicalVolume(bootVolumeName, (PhysicalVolume)vo, volumeGroup);
        } else {
            return volumeName.equals(bootVolumeName);
        }
    }

    /**
     * True only when the group has a logical volume named bootVolumeName and this physical volume
     * comes first in the group's physical volume list, found with indexOf, which uses equals. For
     * example, with physical volumes [a, b], a returns true and b returns false.
     */
    private static boolean isBootablePhysicalVolume(String bootVolumeName, PhysicalVolume vo, VolumeGroup volumeGroup) {
        if (volumeGroup == null || volumeGroup.getLogicalVolume() == null) {
            return false;
        }

        LogicalVolume bootLv = null;
        for (LogicalVolume lv : volumeGroup.getLogicalVolume().getLogicalVolume()) {
            if (lv.getName().equals(bootVolumeName)) {
                bootLv = lv;
                break;
            }
        }
        if (bootLv == null) {
            return false;
        }

        return volumeGroup.getPhysicalVolume().getPhysicalVolume().indexOf(vo) == 0;
    }

    public String lvmEscape(String input) {
        // Doubles every hyphen, so "vg-data" becomes "vg--data".
        return input.replace("-", "--");
    }

    protected abstract JobDisks computeJobDisks() throws Exception;

    @Override
    public final JobDisks getJobDisks() throws Exception {
        JobDisks result = computeJobDisks();

        result.conditionallyForceBootVolume();

        return result;
    }
}
