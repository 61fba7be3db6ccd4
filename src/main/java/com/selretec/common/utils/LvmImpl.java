/*
 * Turns each Lvm call into one lvm tool invocation through a new CommandExecutor. runOrThrow
 * serves actions that must succeed, and raises with the executor's description. run alone serves
 * queries: it logs a nonzero exit, and the calling method turns that exit into null or false.
 */
package com.selretec.common.utils;

import com.google.common.collect.Lists;
import com.selretec.utils.retry.Retry;
import com.selretec.utils.retry.RetryFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;

/**
 * Runs the lvm command line tools. Every command and its failure go to the given log.
 */
public class LvmImpl implements Lvm {
    private final CommandExecutorFactory commandExecutorFactory;
    private final Log log;

    public LvmImpl(CommandExecutorFactory commandExecutorFactory, Log log) {
        this.commandExecutorFactory = commandExecutorFactory;
        this.log = log;
    }

    @Override
    public void createPhysicalVolume(String device) throws Exception {
        // -y answers the prompt to wipe an old file system signature on the device
        runOrThrow(Arrays.asList("pvcreate", "-y", device));
    }

    @Override
    public void createVolumeGroup(String volumeGroupName, List<String> devices) throws Exception {
        // Devices follow the group name as separate arguments, as in vgcreate vg0 /dev/sdb
        // /dev/sdc.
        List<String> command = Lists.newArrayList("vgcreate", volumeGroupName);
        command.addAll(devices);
        runOrThrow(command);
    }

    @Override
    public void createLogicalVolume(LogicalVolume logicalVolume, String volumeGroupName) throws Exception {
        // The b suffix makes lvcreate read the size in bytes, so a desired size of 1073741824 asks
        // for exactly 1 GiB. -y answers prompts such as wiping a signature it finds.
        runOrThrow(Arrays.asList("lvcreate", "-y", "-n", logicalVolume.getLogicalVolumeName(),
                "-L", logicalVolume.getDesiredSize() + "b", volumeGroupName));
    }

    @Override
    public void doVgscan() throws Exception {
        runOrThrow(Arrays.asList("vgscan"));
    }

    @Override
    public String getVolumeGroupNameAssociatedWithBlockDevice(String blockDevice) throws Exception {
        CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
        // A nonzero exit, as for a device that is not a physical volume, gives null.
        if (run(executor, Arrays.asList("pvs", "--noheadings", "-o", "vg_name", blockDevice)) != 0) {
            return null;
        }
        for (String line : executor.getOutput()) {
            // pvs pads its values with spaces. A physical volume in no group prints a blank line,
            // which is skipped, so the result is null.
            if (!line.trim().isEmpty()) {
                return line.trim();
            }
        }
        return null;
    }

    @Override
    public void waitForVolumeGroupToBePresent(final String volumeGroupName) throws Exception {
        RetryFactory.build(RetryFactory.Limit.SOFT2MIN).run(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Each attempt uses a new executor. Retry.restart asks for another attempt, and a
                // zero exit from vgs ends the wait.
                if (run(commandExecutorFactory.createCommandExecutor(), Arrays.asList("vgs", volumeGroupName)) != 0) {
                    Retry.restart();
                }
                return null;
            }
        });
    }

    @Override
    public boolean deActivateVolumeGroup(String volumeGroupName, boolean throwOnFailure) throws Exception {
        return changeActivation(volumeGroupName, "-an", throwOnFailure);
    }

    @Override
    public boolean activateVolumeGroup(String volumeGroupName, boolean throwOnFailure) throws Exception {
        return changeActivation(volumeGroupName, "-ay", throwOnFailure);
    }

    private boolean changeActivation(String volumeGroupName, String option, boolean throwOnFailure) throws Exception {
        // With throwOnFailure set, a failure raises, so reaching the return means the change
        // succeeded.
        if (throwOnFailure) {
            runOrThrow(Arrays.asList("vgchange", option, volumeGroupName));
            return true;
        }
        // Without throwOnFailure, the exit code alone decides the result, and run has already
        // logged any failure.
        return run(commandExecutorFactory.createCommandExecutor(), Arrays.asList("vgchange", option, volumeGroupName)) == 0;
    }

    @Override
    public void renameVolumeGroup(String volumeGroupName, String newVolumeGroupName) throws Exception {
        runOrThrow(Arrays.asList("vgrename", volumeGroupName, newVolumeGroupName));
    }

    @Override
    public boolean isVolumeGroupRenamed(String volumeGroupName, List<String> logicalVolumeNames) throws Exception {
        CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
        if (run(executor, Arrays.asList("lvs", "--noheadings", "-o", "lv_name", volumeGroupName)) != 0) {
            return false;
        }
        Set<String> found = new HashSet<String>();
        for (String line : executor.getOutput()) {
            // Names are trimmed of the padding lvs adds. An empty list of names gives true
            // whenever lvs succeeds.
            found.add(line.trim());
        }
        return found.containsAll(logicalVolumeNames);
    }

    private void runOrThrow(List<String> command) throws Exception {
        CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
        if (run(executor, command) != 0) {
            throw new Exception("LVM command failed: " + executor);
        }
    }

    private int run(CommandExecutor executor, List<String> command) throws Exception {
        // Every command is logged before it runs, and a nonzero exit is logged with its error
        // lines, whichever method made the call.
        log.info("Running " + command);
        int exitValue = executor.exec(command, null);
        if (exitValue != 0) {
            log.warn(command + " exited with " + exitValue + ": " + executor.getError());
        }
        return exitValue;
    }
}
