/*
 * Factory for CheckAttachedDisks commands, built from a command type, the appliance's disk list
 * and a job log.
 */
package com.selretec.uvra.job;

import com.selretec.vimwrapper.VimDiskInfo;

import java.util.List;

import org.apache.commons.logging.Log;

public interface CheckAttachedDisksBuilder {
    public CheckAttachedDisks createCheckAttachedDisk(CheckAttachedDisksCommandType commandType,
            List<VimDiskInfo> applianceDisks, Log jobLog);
}
