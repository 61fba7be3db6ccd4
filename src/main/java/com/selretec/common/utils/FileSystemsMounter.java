/*
 * Builds one list of volumes, sorted by mount point length, and walks it forward to mount through
 * MountHelper and backward to unmount. Sorting by length is what puts a parent such as /var
 * (length 4) before /var/lib (length 8). The sort is stable, so mount points of equal length keep
 * their given order.
 */
package com.selretec.common.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Mounts the replicated volumes of a source server under a mount root, each at the root joined to
 * its source mount point, parents before children. Swap and volumes that are not replicated are
 * left out.
 */
public class FileSystemsMounter {
    private final MountHelper mountHelper;
    private final Log logger;
    private final String mountRoot;
    private final List<SourceVolumeInfoLinux> volumes;

    public FileSystemsMounter(MountHelper mountHelper, Log logger, String mountRoot,
            List<SourceVolumeInfoLinux> volumes) {
        this.mountHelper = mountHelper;
        this.logger = logger;
        this.mountRoot = mountRoot;
        this.volumes = volumes;
    }

    /**
     * A volume already mounted at its place is kept as it is.
     */
    public void mountAllVolumes() throws Exception {
        for (SourceVolumeInfoLinux volume : getMountableVolumes()) {
            String mountPoint = getMountPoint(volume);
            if (mountHelper.isMounted(mountPoint)) {
                logger.info("  " + mountPoint + " is already mounted");
                continue;
            }
            File directory = new File(mountPoint);
            // The directory is made after any parent volume is mounted, so it is created inside
            // that file system rather than hidden under it. If a missing directory cannot be
            // created, the whole pass stops.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new Exception("Could not create mount point " + mountPoint);
            }
            logger.info("  Mount " + volume.getDevice() + " at " + mountPoint);
            mountHelper.mount(volume.getDevice(), volume.getFsType(), mountPoint);
        }
    }

    /**
     * Unmounts children before parents. Volumes that are not mounted are skipped, and a failure
     * does not stop the other volumes from being unmounted.
     */
    public void unmountAllVolumes() throws Exception {
        List<SourceVolumeInfoLinux> mountableVolumes = getMountableVolumes();
        Collections.reverse(mountableVolumes);
        // Only the first failure is kept, and it is rethrown once every volume has been tried, so
        // one stuck volume does not leave the rest mounted.
        Exception failure = null;
        for (SourceVolumeInfoLinux volume : mountableVolumes) {
            try {
                mountHelper.unmount(getMountPoint(volume), MountHelper.UnmountErrorPolicy.LOG_WARNING_IF_NOT_FOUND);
            } catch (Exception e) {
                logger.warn("Failed to unmount " + getMountPoint(volume), e);
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private String getMountPoint(SourceVolumeInfoLinux volume) {
        // File collapses duplicate and trailing separators. Root /mnt/r with volume / gives
        // /mnt/r, and with /var it gives /mnt/r/var.
        return new File(mountRoot + volume.getVolumeName()).getPath();
    }

    private List<SourceVolumeInfoLinux> getMountableVolumes() {
        // A new list is built on each call, so reversing it in unmountAllVolumes leaves the
        // volumes field untouched.
        List<SourceVolumeInfoLinux> result = new ArrayList<SourceVolumeInfoLinux>();
        for (SourceVolumeInfoLinux volume : volumes) {
            if (volume.isReplicated() && !"swap".equals(volume.getFsType())) {
                result.add(volume);
            }
        }
        Collections.sort(result, new Comparator<SourceVolumeInfoLinux>() {
            @Override
            public int compare(SourceVolumeInfoLinux a, SourceVolumeInfoLinux b) {
                return a.getVolumeName().length() - b.getVolumeName().length();
            }
        });
        return result;
    }
}
