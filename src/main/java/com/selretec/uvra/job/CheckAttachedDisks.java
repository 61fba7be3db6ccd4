/*
 * Finds the local block device for each appliance disk from its bus and unit number, and records
 * it on the disk object shared with the caller. The constructor clears the block device of every
 * disk except LVM logical volumes, so call() has to find those devices again. Each call probes
 * only disks that still have no device, and can require a one-byte read to succeed. For a retrying
 * command type it asks Retry to restart while any disk is still unresolved.
 */
package com.selretec.uvra.job;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.selretec.utils.retry.Retry;
import com.selretec.vimwrapper.VimDiskInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;

public class CheckAttachedDisks implements Callable<Object> {
    /**
     * A disk is not ready exactly when its block device is null; both call() and disksAllReady()
     * filter on this.
     */
    private final Predicate<VimDiskInfo> blockDeviceNotReady = new Predicate<VimDiskInfo>() {

        @Override
        public boolean apply(VimDiskInfo di) {
            return di.getBlockDevice() == null;
        }
    };
    private final CheckAttachedDisksCommandType commandType;
    List<VimDiskInfo> applianceDisks;
    private Log jobLog;

    public CheckAttachedDisks(CheckAttachedDisksCommandType commandType, List<VimDiskInfo> applianceDisks, Log jobLog) {
        this.commandType = commandType;
        this.applianceDisks = applianceDisks;
        this.jobLog = jobLog;

        // Changes the caller's VimDiskInfo objects in place, so the cleared devices are visible
        // outside this object.
        for (VimDiskInfo di : this.applianceDisks) {
            if (di.getBlockDeviceType() != VimDiskInfo.BlockDeviceType.LVM_LOGICAL) {
                di.setBlockDevice(null);
            }
        }
    }

    @Override
    public Object call() throws Exception {
        Iterable<VimDiskInfo> notReadyYet = Iterables.filter(applianceDisks, blockDeviceNotReady);

        for (VimDiskInfo di : notReadyYet) {
            String blockDevice = findLocalBlockDeviceForLun(di.getApplianceBus(), di.getApplianceUnitNumber());

            if (null != blockDevice) {
                if (commandType.shouldCheckReadabilityOfDevice()) {
                    setBlockDeviceIfReadable(di, blockDevice);
                } else {
                    di.setBlockDevice(blockDevice);
                }
            }
        }

        // Restart is requested only for the retrying command type and only while some disk still
        // has no device. Devices already found stay recorded on the disks, so a later call()
        // probes only the remaining ones.
        if (commandType.shouldRetryUntilAllChecksPass() && !disksAllReady()) {
            Retry.restart();
        }

        return null;
    }

    /**
     * A single successful byte read counts as readable. Any IOException from opening or reading,
     * including a missing device file, leaves the device null without logging, so the disk stays
     * not ready. An exception thrown by close in the finally block does propagate.
     */
    private void setBlockDeviceIfReadable(VimDiskInfo di, String blockDevice) throws IOException {
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(blockDevice);
            inStream.read();
            di.setBlockDevice(blockDevice);

            jobLog.info(blockDevice + " is ready...");
        } catch (IOException e) {
            // this file doesn't exist yet or it cannot be read yet
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    public String findLocalBlockDeviceForLun(int vmWareBus, int vmWareUnitNumber) throws Exception {
        return LocalDiskUtility.findLocalBlockDeviceForLun(vmWareBus, vmWareUnitNumber);
    }

    public boolean disksAllReady() {
        Iterable<VimDiskInfo> neverGotReady = Iterables.filter(applianceDisks, blockDeviceNotReady);

        return !neverGotReady.iterator().hasNext();
    }

}
