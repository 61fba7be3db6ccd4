/*
 * Removes a disk from this host's kernel through sysfs, given its device path.
 */
package com.selretec.common.utils.job;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.logging.Log;

/**
 * Takes a SCSI disk out of this host's kernel, so that detaching the disk from the virtual
 * machine leaves no stale device behind.
 */
public class BlockDeviceRemover {
    private BlockDeviceRemover() {
    }

    /**
     * Writes to the disk's sysfs "delete" node; the kernel flushes and removes the device.
     */
    public static void remove(String blockDevice, Log log) throws Exception {
        // Resolving the canonical file follows symlinks, so a path under /dev/disk/by-id still
        // yields the kernel name, such as "sdb".
        String name = new File(blockDevice).getCanonicalFile().getName();
        File deleteNode = new File("/sys/block/" + name + "/device/delete");
        log.info("Removing block device " + blockDevice + " through " + deleteNode);
        // If the node does not exist, for example for a device that is not SCSI, the write throws.
        Files.write(deleteNode.toPath(), "1".getBytes(StandardCharsets.US_ASCII));
    }
}
