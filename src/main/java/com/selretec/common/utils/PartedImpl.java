/*
 * Implements Parted by running parted and partprobe, with a new CommandExecutor from the factory
 * for each command. Every writing step goes through run, which turns a non-zero exit code into an
 * exception carrying the executor's text. isSinglePartitioned runs parted's machine-readable print
 * itself, so that it can read the output and treat a disk with no partition table as an answer
 * rather than a failure. Apart from the factory, no state lasts between calls.
 */
package com.selretec.common.utils;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Runs parted in script mode.
 */
public class PartedImpl implements Parted {
    /**
     * Each command gets its own executor, so output and errors never carry over from one call to
     * the next.
     */
    private final CommandExecutorFactory commandExecutorFactory;

    public PartedImpl(CommandExecutorFactory commandExecutorFactory) {
        this.commandExecutorFactory = commandExecutorFactory;
    }

    @Override
    public void makeTable(String device, String tableType) throws Exception {
        // "-s" keeps parted from asking questions; mklabel replaces whatever table the disk had
        // before.
        run(Arrays.asList("parted", "-s", device, "mklabel", tableType));
    }

    @Override
    public void makeSinglePartition(String device, String fsType) throws Exception {
        // On gpt "primary" becomes the partition's name; the partition starts at 1 MiB, aligned
        List<String> command = Lists.newArrayList("parted", "-s", "-a", "optimal", device, "mkpart", "primary");
        // An empty fsType leaves out the type argument, so parted gets only the name, start and
        // end; "swap" is passed as "linux-swap".
        if (!fsType.isEmpty()) {
            command.add(toPartedFsType(fsType));
        }
        // Together with "100%" below, this makes the partition run to the end of the disk.
        command.add("1MiB");
        command.add("100%");
        run(command);
    }

    @Override
    public void setLvmFlag(String device, int partitionNumber, boolean on) throws Exception {
        setFlag(device, partitionNumber, "lvm", on);
    }

    @Override
    public void setBootFlag(String device, int partitionNumber, boolean on) throws Exception {
        setFlag(device, partitionNumber, "boot", on);
    }

    private void setFlag(String device, int partitionNumber, String flag, boolean on) throws Exception {
        // For example, setBootFlag("/dev/sdb", 1, true) runs "parted -s /dev/sdb set 1 boot on".
        run(Arrays.asList("parted", "-s", device, "set", Integer.toString(partitionNumber), flag, on ? "on" : "off"));
    }

    @Override
    public void readPartitionTable(String device) throws Exception {
        // A non-zero exit from partprobe fails in the same way as a parted failure.
        run(Arrays.asList("partprobe", device));
    }

    /**
     * Reads "parted -m print": after the "BYT;" line and the disk's line, one line a partition,
     * "number:start:end:size:file system:name:flags;".
     */
    @Override
    public boolean isSinglePartitioned(String device, String fsType) throws Exception {
        CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
        if (executor.exec(Arrays.asList("parted", "-m", "-s", device, "print"), null) != 0) {
            // A disk without a partition table makes parted fail with this message; it counts as
            // holding no partitions instead of as an error.
            if (executor.getError().toString().contains("unrecognised disk label")) {
                return false;
            }
            throw new Exception("parted failed: " + executor);
        }
        List<String[]> partitions = Lists.newArrayList();
        for (String line : executor.getOutput()) {
            // Only partition lines start with a digit, so the "BYT;" line and the disk line are
            // skipped; "1:1049kB:10.7GB:10.7GB:ext4::;" splits with "ext4" at index 4.
            if (!line.isEmpty() && Character.isDigit(line.charAt(0))) {
                partitions.add(line.split(":"));
            }
        }
        // No partitions and several partitions both fail the check.
        if (partitions.size() != 1) {
            return false;
        }
        // A line with too few fields counts as having no file system, which matches only an empty
        // fsType.
        String found = partitions.get(0).length > 4 ? partitions.get(0)[4] : "";
        // parted names swap "linux-swap(v1)" or "linux-swap(v0)"
        return fsType.equals("swap") ? found.startsWith("linux-swap") : found.equals(fsType);
    }

    /**
     * Maps the fstab name "swap" to parted's type name; every other type passes through unchanged.
     */
    private static String toPartedFsType(String fsType) {
        return fsType.equals("swap") ? "linux-swap" : fsType;
    }

    private void run(List<String> command) throws Exception {
        // Every writing command takes this path; the executor's text in the exception is the only
        // record of what failed.
        CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
        if (executor.exec(command, null) != 0) {
            throw new Exception("parted failed: " + executor);
        }
    }
}
