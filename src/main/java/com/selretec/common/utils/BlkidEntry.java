/*
 * Immutable record of one device path with its UUID and label; either attribute is null when blkid
 * did not report it.
 */
package com.selretec.common.utils;

/**
 * The attributes blkid reports for one block device.
 */
public class BlkidEntry {
    private final String device;
    private final String uuid;
    private final String label;

    public BlkidEntry(String device, String uuid, String label) {
        this.device = device;
        this.uuid = uuid;
        this.label = label;
    }

    public String getDevice() {
        return device;
    }

    public String getUuid() {
        return uuid;
    }

    public String getLabel() {
        return label;
    }
}
