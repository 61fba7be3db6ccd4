/*
 * Declares the partitioning steps that jobs run on a disk, named by its device path on this host,
 * plus one read-only check. The writing steps change the table on the disk, and readPartitionTable
 * is the step that lets the kernel see the result.
 */
package com.selretec.common.utils;

/**
 * The partitioning operations the jobs run on a disk of this host.
 */
public interface Parted {
    /**
     * Writes a new, empty partition table of the type ("msdos" or "gpt").
     */
    void makeTable(String device, String tableType) throws Exception;

    /**
     * Adds one partition over the whole disk. An empty fsType leaves the partition's type open.
     */
    void makeSinglePartition(String device, String fsType) throws Exception;

    /**
     * Sets or clears the lvm flag on the partition with that number, as parted numbers it.
     */
    void setLvmFlag(String device, int partitionNumber, boolean on) throws Exception;

    /**
     * Sets or clears the boot flag the same way.
     */
    void setBootFlag(String device, int partitionNumber, boolean on) throws Exception;

    /**
     * Makes the kernel take up the disk's partition table as it now stands.
     */
    void readPartitionTable(String device) throws Exception;

    /**
     * Whether the disk holds exactly one partition, with a file system of that type on it. A disk
     * without a partition table holds none.
     */
    boolean isSinglePartitioned(String device, String fsType) throws Exception;
}
