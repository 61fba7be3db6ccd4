/*
 * Default builder that calls the CheckAttachedDisks constructor directly, so the given disks lose
 * their non-LVM block devices as soon as the command is created.
 */
package com.selretec.uvra.job;

import com.selretec.vimwrapper.VimDiskInfo;

import java.util.List;

import org.apache.commons.logging.Log;

public class DefaultCheckAttachedDisksBuilder implements CheckAttachedDisksBuilder {

    @Override
    public CheckAttachedDisks createCheckAttachedDisk(CheckAttachedDisksCommandType commandType,
            List<VimDiskInfo> applianceDisks, Log jobLog) {

        return new CheckAttachedDisks(commandType, applianceDisks, jobLog);
    }

}
