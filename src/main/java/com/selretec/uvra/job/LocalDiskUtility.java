/*
 * Maps hypervisor disk positions to Linux block devices by reading sysfs under /sys/class.
 * findLocalBlockDeviceForLun turns a SCSI bus and unit into a /dev path, and
 * getPhysicalVolumeBlockDevices expands disks that already have a block device into the devices to
 * scan for physical volumes. Both methods only read the file system, and they return null or skip
 * a disk when sysfs has no matching entry.
 */
package com.selretec.uvra.job;

import com.google.common.collect.Lists;
import com.selretec.vimwrapper.VimDiskInfo;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the block devices of this host that stand for the virtual disks the hypervisor attached to
 * it.
 */
public class LocalDiskUtility {
    public enum BlockDeviceInclusionStrategy {
        /**
         * Only devices whose name ends in a number, such as the partitions "sdc1" and "sdc2" of
         * "sdc".
         */
        IncludeOnlyDevicesWithNumericalSuffix
    }

    private static final String SCSI_HOSTS = "/sys/class/scsi_host";
    private static final String SCSI_DEVICES = "/sys/class/scsi_device";
    private static final String BLOCK_DEVICES = "/sys/class/block";

    private LocalDiskUtility() {
    }

    /**
     * Returns the device, e.g. "/dev/sdc", of the disk on the hypervisor's SCSI bus and unit, or
     * null when the kernel has no such disk (yet). The hypervisor numbers its SCSI controllers
     * from 0 in the order they were added, and the kernel gives each one a SCSI host in the same
     * order, with the unit as target on channel 0. IDE and SATA ports also get SCSI hosts, through
     * libata; they are skipped.
     */
    public static String findLocalBlockDeviceForLun(int bus, int unit) throws Exception {
        List<File> controllers = Lists.newArrayList();
        // listFiles gives null when the directory is missing, which leaves no controllers and
        // makes the method return null.
        File[] hosts = new File(SCSI_HOSTS).listFiles();
        if (hosts != null) {
            for (File host : hosts) {
                // Canonical paths resolve the sysfs links into the device tree, where hosts
                // created by libata sit below an ata port directory.
                if (!host.getCanonicalPath().contains("/ata")) {
                    controllers.add(host);
                }
            }
        }
        if (bus >= controllers.size()) {
            return null;
        }
        // Sorting by the parsed number keeps host10 after host2, which plain name order would not.
        Collections.sort(controllers, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Integer.valueOf(hostNumber(a)).compareTo(hostNumber(b));
            }
        });
        int host = hostNumber(controllers.get(bus));
        // The path is host:channel:target:lun; for example, bus 1 with sorted hosts host0 and
        // host2 and unit 3 gives 2:0:3:0, and its device/block directory names the disk, such as
        // sdc.
        String[] blocks = new File(SCSI_DEVICES + "/" + host + ":0:" + unit + ":0/device/block").list();
        if (blocks == null || blocks.length == 0) {
            return null;
        }
        return "/dev/" + blocks[0];
    }

    private static int hostNumber(File host) {
        // Parses the digits after "host", so host2 gives 2.
        return Integer.parseInt(host.getName().substring("host".length()));
    }

    /**
     * The devices on the disks that may hold LVM physical volumes: each disk's own device and its
     * partitions, as the strategy allows. Disks without a block device are left out.
     */
    public static List<String> getPhysicalVolumeBlockDevices(List<VimDiskInfo> disks,
            BlockDeviceInclusionStrategy strategy) throws Exception {
        List<String> result = Lists.newArrayList();
        for (VimDiskInfo disk : disks) {
            if (disk.getBlockDevice() == null) {
                continue;
            }
            // Resolving the canonical file follows links such as those under /dev/disk to the
            // kernel name, which is also the directory name in /sys/class/block.
            String name = new File(disk.getBlockDevice()).getCanonicalFile().getName();
            List<String> names = Lists.newArrayList(name);
            String[] children = new File(BLOCK_DEVICES + "/" + name).list();
            if (children != null) {
                for (String child : children) {
                    // Only children that have a partition attribute file are partitions; the other
                    // entries are attributes or subdirectories of the disk.
                    if (new File(BLOCK_DEVICES + "/" + name + "/" + child + "/partition").isFile()) {
                        names.add(child);
                    }
                }
            }
            // Sorting keeps the output in name order, e.g. sdc1 before sdc2.
            Collections.sort(names);
            for (String candidate : names) {
                // The last-character test keeps only names ending in a digit: for sdc with
                // partitions sdc1 and sdc2, the result is /dev/sdc1 and /dev/sdc2, and sdc itself
                // is left out.
                if (Character.isDigit(candidate.charAt(candidate.length() - 1))) {
                    result.add("/dev/" + candidate);
                }
            }
        }
        return result;
    }
}
