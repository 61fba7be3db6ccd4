/*
 * Makes the kernel pick up the current partition layouts of the job's created or pre-existing
 * disks. build first runs block-device discovery on the partitions through the atomic disk
 * operations service. It then runs one blockdev --rereadpt for each partition and LVM logical,
 * reusing the same JobDisks and partition list. destroy and the state hooks do nothing.
 */
package com.selretec.uvra.job.realizables;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.CheckAttachedDisksCommandType;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.JobDisks;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.atomicoperations.AtomicDiskOperationsService;
import com.selretec.uvra.job.atomicoperations.IAtomicDiskOperations;
import com.selretec.uvra.job.atomicoperations.RunWithResource;
import com.selretec.vimwrapper.VimDiskInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.logging.Log;

/**
 * Re-read the partition table information from the disk.
 */
public class ReadPartitionTables implements Realizable
{
    /**
     * All four collaborators are set once by the constructor and only read afterwards; jobLog also
     * backs getLog.
     */
    private LvraDiskBuilder jobDiskBuilder;
    private Log jobLog;
    private AtomicDiskOperationsService atomicDiskOperationsService;
    private CheckAttachedDisksBuilder checkAttachBuilder;

    public ReadPartitionTables(final LvraDiskBuilder jobDiskBuilder, Log jobLog,
            final AtomicDiskOperationsService atomicDiskOperationsService,
            final CheckAttachedDisksBuilder checkAttachBuilder)
    {
        this.jobDiskBuilder = jobDiskBuilder;
        this.jobLog = jobLog;
        this.atomicDiskOperationsService = atomicDiskOperationsService;
        this.checkAttachBuilder = checkAttachBuilder;
    }

    /**
     * Waits for created or pre-existing partitions to be attached and readable, then rereads
     * partition tables for those partitions and the LVM logicals. The reread must follow
     * discovery, because blockdev needs each disk's block device.
     */
    public void build() throws Exception
    {
        final JobDisks jobDisks = jobDiskBuilder.getJobDisks();
        final List<VimDiskInfo> physicalDiskCreates = jobDisks
                .getPartitions(DiskOrigin.CreateOrPreExisting);
        // Wait until the disks are attached and readable as block devices
        RunWithResource<IAtomicDiskOperations> workWithDisks = new RunWithResource<IAtomicDiskOperations>()
        {
            @Override
            public void runWithResource(IAtomicDiskOperations atomicDiskOperations)
            {
                // The override declares no checked exceptions, so any failure from discovery is
                // rethrown unchecked through Throwables.propagate and leaves build through the
                // service call.
                try {
                    atomicDiskOperations.discoverBlockDevices(
                            CheckAttachedDisksCommandType.RetryUntilAllDisksAreAttachedToApplianceAndReadable,
                            physicalDiskCreates, jobLog, checkAttachBuilder);
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            }

        };
        // If this call throws, build ends before any blockdev command is run.
        atomicDiskOperationsService.doAtomicallywithAtomicDiskOperations(workWithDisks);

        // LVM logicals are not passed to discovery; they join the list only for the reread.
        List<VimDiskInfo> lvmLogicalCreates = jobDisks
                .getLvmLogicals(DiskOrigin.CreateOrPreExisting);
        // Physical partitions come first, so with 2 partitions and 1 logical the rereads run
        // partition, partition, logical.
        List<VimDiskInfo> vimDiskInfoCreates = Lists.newArrayList(Iterables.concat(
                physicalDiskCreates, lvmLogicalCreates));

        rereadDiskPartitionTables(vimDiskInfoCreates, jobLog);
    }

    private void rereadDiskPartitionTables(List<VimDiskInfo> vimDiskInfoCreates, Log jobLog)
            throws Exception
    {
        // Disks are handled one at a time, and the first non-zero exit throws, so later disks in
        // the list are not reread; an empty list runs nothing.
        for (VimDiskInfo disk : vimDiskInfoCreates) {
            // line is only the text for the log and the error message; the command that runs is
            // built separately below.
            String line = "blockdev --rereadpt " + disk.getBlockDevice();
            // The device path is passed as a single argument, never split
            CommandLine cmdline = new CommandLine("blockdev");
            cmdline.addArgument("--rereadpt");
            cmdline.addArgument(String.valueOf(disk.getBlockDevice()), false);
            DefaultExecutor executor = new DefaultExecutor();
            // With null exit values commons-exec treats no exit code as a failure, so execute
            // returns the code instead of throwing and the check below decides.
            executor.setExitValues(null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // blockdev output is collected in memory and is never logged or included in the
            // exception.
            PumpStreamHandler psh = new PumpStreamHandler(os);
            executor.setStreamHandler(psh);
            jobLog.info("Reading partition table via: " + line);
            // execute blocks until blockdev exits.
            int exitCode = executor.execute(cmdline);
            if (exitCode != 0) {
                throw new IOException("Error trying reading partition table via: " + line);
            }
        }
    }

    @Override
    public void destroy() throws Exception
    {
    }

    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity)
    {
        // No verifiers are supplied; callers receive null, not an empty list.
        return null;
    }

    @Override
    public String getBuildText()
    {
        return "Re-reading partition tables";
    }

    @Override
    public String getDestroyText()
    {
        // There is no destroy step, so no destroy text is given.
        return null;
    }

    @Override
    public Log getLog()
    {
        return jobLog;
    }

    /**
     * The three state hooks are empty; this step records no low-level state.
     */
    @Override
    public void addLowLevelStateForRealizable(String extendedLowLevelState)
    {
    }

    @Override
    public void updateLowLevelStateForRealizable(String extendedLowLevelState)
    {
    }

    @Override
    public void updateLowLevelStateForRealizableInError(String extendedLowLevelState)
    {
    }
}
