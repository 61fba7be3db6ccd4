/*
 * Holds what is known about one source volume while a job maps it to a replica device. The mount
 * point, file system type and replication flag are fixed when the object is built. The device can
 * be replaced later, and the volume name and device name stay null until their setters run.
 * toString lists every field for logging.
 */
package com.selretec.common.utils;

import com.google.common.base.MoreObjects;

/**
 * A volume of the source server and the device that holds its replica. The device is the path on
 * this host; the device name is the source fstab's name for it (a UUID, a label or a path).
 */
public class SourceVolumeInfoLinux {
    /**
     * Set only in the constructor and has no getter, so it shows only in toString.
     */
    private final String mountPoint;
    private final String fsType;
    private final boolean isReplicated;
    /**
     * Unlike the final fields above, this can be replaced after construction.
     */
    private String device;
    /**
     * Null until setVolumeName is called.
     */
    private String volumeName;
    /**
     * Null until setDeviceName is called.
     */
    private String deviceName;

    public SourceVolumeInfoLinux(String mountPoint, String fsType, boolean isReplicated, String device) {
        this.mountPoint = mountPoint;
        this.fsType = fsType;
        this.isReplicated = isReplicated;
        this.device = device;
    }

    public String getFsType() {
        return fsType;
    }

    public boolean isReplicated() {
        return isReplicated;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * The mount point on the source, as in its fstab, e.g. "/boot" or "swap".
     */
    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("volumeName", volumeName).add("device", device)
                .add("deviceName", deviceName).add("fsType", fsType).add("isReplicated", isReplicated)
                .add("mountPoint", mountPoint).toString();
    }
}
