/*
 * Supplies a job's disks, and maps a push-target session Guid and disk id to a block device name.
 */
package com.selretec.uvra.job;

public interface DiskBuilder {

    JobDisks getJobDisks() throws Exception;

    String getBlockDeviceName(String pushTargetSessionGuid, String diskId);

}
