package com.selretec.common.utils;

/**
 * Binary storage units with their size in bytes.
 */
public enum StorageUnit {
    KB(1024L),
    MB(1024L * 1024L);

    private final long bytes;

    StorageUnit(long bytes) {
        this.bytes = bytes;
    }

    public long getBytes() {
        return bytes;
    }

    /**
     * Whole megabytes in the byte count, rounded down.
     */
    public static long getSizeInMB(long bytes) {
        // Integer division, so 1,572,864 bytes gives 1, and negative counts round toward zero.
        return bytes / MB.bytes;
    }
}
