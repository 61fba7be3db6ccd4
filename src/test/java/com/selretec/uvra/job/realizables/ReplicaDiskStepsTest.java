/*
 * Drives a job's disk steps against real block devices: the test builds a UvraIScsiJob from the
 * example's volume options plus one LVM volume group, overrides the disk list and the
 * slot-to-device lookup, then runs LvmVolumes, DiskFormatter and DiskMounter in that order. It
 * checks the outcome with pvs, lvs, tune2fs and the mount table, runs the formatter a second time,
 * then unmounts and re-reads partition tables. The fields record everything that was set up, so
 * cleanUp can undo it even after a failed assertion; the test is skipped unless it runs as root.
 */
package com.selretec.uvra.job.realizables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selretec.common.configuration.RuntimeTestConfiguration;
import com.selretec.common.utils.CommandExecutor;
import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.DefaultCommandExecutorFactory;
import com.selretec.common.utils.LvmImpl;
import com.selretec.common.utils.MountHelper;
import com.selretec.common.utils.PartedImpl;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.uvra.job.CheckAttachedDisks;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.CheckAttachedDisksCommandType;
import com.selretec.uvra.job.JobDisks;
import com.selretec.uvra.job.LunManager;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.PersistedInformation;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.atomicoperations.AtomicDiskOperationsService;
import com.selretec.vimwrapper.VimDiskInfo;
import com.selretec.vimwrapper.VimDiskInfo.BlockDeviceType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfLogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfPhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfVolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * Runs the disk steps of a job's start (LvmVolumes, DiskFormatter, DiskMounter), the re-read of the
 * partition tables of its failover and the unmount of its delete on three loop devices made from
 * sparse files. They stand for the disks the hypervisor attaches to the appliance on SCSI 0:1 (an
 * LVM physical volume), 0:2 and 0:3 (the example's root and boot partitions),
 * under names like /dev/sdb, so that the steps' "device + 1" is the partition. LVM runs through
 * an lvm.conf that limits it to these disks and turns activation off, since the test machines'
 * kernel has no device-mapper: the logical volume exists in the LVM metadata only and gets no
 * file system.
 */
public class ReplicaDiskStepsTest {
    private static final Log log = LogFactory.getLog(ReplicaDiskStepsTest.class);

    /**
     * Null until the test passes its root check, and cleanUp then leaves it alone.
     */
    private File dir;
    /**
     * Maps "bus:unit" to a device symlink path, filled by attach and read by the overriding
     * findLocalBlockDeviceForLun.
     */
    private final Map<String, String> devicesBySlot = Maps.newHashMap();
    /**
     * Points every LVM command at the generated lvm.conf; while null, cleanUp runs no vgremove.
     */
    private Map<String, String> lvmEnvironment;
    /**
     * Every loop device attached so far, added as soon as it exists so cleanUp detaches it.
     */
    private final List<String> loops = Lists.newArrayList();
    /**
     * Set before any step runs, so cleanUp can lazily unmount it when a step fails.
     */
    private String mountRoot;

    @Test
    public void buildsVolumeGroupFileSystemAndMountThenUnmounts() throws Exception {
        // A non-root run is skipped, not failed.
        Assume.assumeTrue("loop devices and mount need root", "root".equals(System.getProperty("user.name")));
        dir = Files.createTempDirectory("replica-disks").toFile();
        attach("sdb", "0:1");
        attach("sdc", "0:2");
        attach("sdd", "0:3");
        File lvmDir = new File(dir, "lvm");
        lvmDir.mkdir();
        // scan is limited to the test's dev directory, and with hints, udev listing and the
        // devices file off LVM looks only at the symlinks there; backup and archive off keep LVM
        // from writing metadata copies.
        Files.write(new File(lvmDir, "lvm.conf").toPath(), ("devices { scan = [ \"" + dir + "/dev\" ] hints = \"none\""
                + " obtain_device_list_from_udev = 0 use_devicesfile = 0 }\nglobal { activation = 0 }\n"
                + "backup { backup = 0 archive = 0 }\n").getBytes(StandardCharsets.US_ASCII));
        // LVM_SYSTEM_DIR makes LVM read the lvm.conf above, and LVM_SUPPRESS_FD_WARNINGS silences
        // its warnings about file descriptors inherited from the JVM.
        lvmEnvironment = ImmutableMap.of("LVM_SYSTEM_DIR", lvmDir.getPath(), "LVM_SUPPRESS_FD_WARNINGS", "1");
        // Every executor created for LvmImpl and PartedImpl gets the LVM environment, so both see
        // only the test's devices.
        CommandExecutorFactory lvmTools = new CommandExecutorFactory() {
            @Override
            public CommandExecutor createCommandExecutor() {
                CommandExecutor executor = new DefaultCommandExecutorFactory().createCommandExecutor();
                executor.setEnvMap(lvmEnvironment);
                return executor;
            }
        };

        UvraIScsiJob job = new UvraIScsiJob(new RuntimeTestConfiguration(dir + "/none"), new PersistedInformation(),
                new LunManager());
        // the volumes of the example, "/" and "/boot", labelled root and boot
        job.getJobOptions().getVRAOptions().getVolumes().getVolumeOptions().addAll(JAXBContext.newInstance(CreateOptions.class)
                .createUnmarshaller().unmarshal(new StreamSource(new File("examples/lvra-create.xml")), CreateOptions.class)
                .getValue().getJobOptions().getVRAOptions().getVolumes().getVolumeOptions());
        // One volume group whose physical volume has the same name as the disk that
        // computeJobDisks puts on unit 1, holding one logical volume of 8L << 20 = 8388608 bytes.
        VolumeGroup volumeGroup = new VolumeGroup();
        volumeGroup.setName("datavg");
        volumeGroup.setPhysicalVolume(new ArrayOfPhysicalVolume());
        PhysicalVolume physicalVolume = new PhysicalVolume();
        physicalVolume.setName("datavg_PhysicalVolume0");
        volumeGroup.getPhysicalVolume().getPhysicalVolume().add(physicalVolume);
        volumeGroup.setLogicalVolume(new ArrayOfLogicalVolume());
        LogicalVolume logicalVolume = new LogicalVolume();
        logicalVolume.setName("/data");
        logicalVolume.setLogicalVolumeName("lvdata");
        logicalVolume.setDesiredSize(8L << 20);
        volumeGroup.getLogicalVolume().getLogicalVolume().add(logicalVolume);
        job.getJobOptions().getVRAOptions().setLvmOptions(new LvmOptions());
        job.getJobOptions().getVRAOptions().getLvmOptions().setVolumeGroup(new ArrayOfVolumeGroup());
        job.getJobOptions().getVRAOptions().getLvmOptions().getVolumeGroup().getVolumeGroup().add(volumeGroup);

        // Built after all options are in place; the builder and every step share this one
        // provider.
        DiskConfigurationProvider disks = new DiskConfigurationProvider(job.getVolumeOptions(), job.getLvmOptions());
        JobPersistentProvider persistentProvider = new JobPersistentProvider(job);
        // The disk list is fixed instead of computed, and the null collaborators are never reached
        // through the steps run here.
        LvraDiskBuilder diskBuilder = new LvraDiskBuilder(null, disks, null, log, null, job.getId(), persistentProvider) {
            @Override
            public JobDisks computeJobDisks() {
                JobDisks jobDisks = new JobDisks();
                jobDisks.add(disk("datavg_PhysicalVolume0", BlockDeviceType.LVM_PHYSICAL, 1));
                jobDisks.add(disk("/", BlockDeviceType.PARTITION, 2));
                jobDisks.add(disk("/boot", BlockDeviceType.PARTITION, 3));
                return jobDisks;
            }
        };
        // Slot 0:2, for example, resolves to dir/dev/sdc, and the steps' "device + 1" gives
        // dir/dev/sdc1, the symlink to that loop's first partition.
        CheckAttachedDisksBuilder attachedDisks = new CheckAttachedDisksBuilder() {
            @Override
            public CheckAttachedDisks createCheckAttachedDisk(CheckAttachedDisksCommandType commandType,
                    List<VimDiskInfo> applianceDisks, Log jobLog) {
                return new CheckAttachedDisks(commandType, applianceDisks, jobLog) {
                    @Override
                    public String findLocalBlockDeviceForLun(int bus, int unit) {
                        return devicesBySlot.get(bus + ":" + unit);
                    }
                };
            }
        };
        // One store of low-level states, shared by all the steps like the atomic operations
        // service and the attached-disk builder.
        RealizableLevelExtendedLowLevelStateProvider lowLevelStates = new RealizableLevelExtendedLowLevelStateProvider(
                new ArrayOfExtendedLowLevelState());
        AtomicDiskOperationsService atomicDiskOperations = new AtomicDiskOperationsService();
        // The mount root lies inside the temporary directory, so mounts stay under it.
        mountRoot = dir + "/mnt/.job-" + job.getId();
        // Mounting needs no LVM environment, so the plain executor factory is used.
        MountHelper mountHelper = new MountHelper(log, new DefaultCommandExecutorFactory());

        // The volume group is built first, then file systems are made, then mounted; each step
        // needs the previous step's result.
        new LvmVolumes(new LvmImpl(lvmTools, log), new PartedImpl(lvmTools), diskBuilder, log, job.getId(), disks,
                lowLevelStates, atomicDiskOperations, attachedDisks, persistentProvider).build();
        DiskFormatter formatter = new DiskFormatter(diskBuilder, log, null, disks, lowLevelStates, atomicDiskOperations,
                attachedDisks);
        formatter.build();
        DiskMounter mounter = new DiskMounter(diskBuilder, log, disks, mountRoot, mountHelper, lowLevelStates, atomicDiskOperations,
                attachedDisks);
        mounter.build();

        // The volume group gets the job's identifier as a suffix, so the name persisted for the
        // job is datavg_job followed by the identifier.
        String volumeGroupName = "datavg_job" + job.getId();
        assertEquals(Arrays.asList(volumeGroupName), persistentProvider.getVolumeGroup());
        // The physical volume is partition 1 of the disk on unit 1, seen through its symlink path.
        assertEquals(dir + "/dev/sdb1:" + volumeGroupName,
                exec(lvmEnvironment, "pvs", "--noheadings", "--separator", ":", "-o", "pv_name,vg_name").trim());
        // Sizes in bytes: 8 << 20 prints as 8388608B.
        assertEquals("lvdata:" + (8 << 20) + "B", exec(lvmEnvironment, "lvs", "--noheadings", "--separator", ":",
                "--units", "b", "-o", "lv_name,lv_size", volumeGroupName).trim());
        // The "/" volume is mounted at the mount root itself and "/boot" below it.
        assertEquals(mountRoot, mountHelper.lookupDeviceMountPath(dir + "/dev/sdc1"));
        assertEquals(mountRoot + "/boot", mountHelper.lookupDeviceMountPath(dir + "/dev/sdd1"));
        String superblock = exec(null, "tune2fs", "-l", dir + "/dev/sdc1");
        // The root partition is labelled root with 256-byte inodes, while boot gets label boot and
        // 128-byte inodes.
        assertTrue(superblock, superblock.matches("(?s).*Filesystem volume name:\\s+root\n.*Inode size:\\s+256\n.*"));
        superblock = exec(null, "tune2fs", "-l", dir + "/dev/sdd1");
        assertTrue(superblock, superblock.matches("(?s).*Filesystem volume name:\\s+boot\n.*Inode size:\\s+128\n.*"));
        // check succeeds while both volumes are mounted.
        assertTrue(mounter.check());
        // a disk that holds its file system already is neither partitioned nor formatted again
        formatter.build();

        // destroy unmounts the volumes and removes the mount root directory.
        mounter.destroy();
        assertFalse(mountHelper.isMounted(mountRoot));
        assertFalse(new File(mountRoot).exists());
        // once nothing on them is mounted, the partition tables are re-read without a fault
        new ReadPartitionTables(diskBuilder, log, atomicDiskOperations, attachedDisks).build();
    }

    /**
     * Every disk sits on appliance bus 0 with a 64 MB size, matching the 64M image files.
     */
    private static VimDiskInfo disk(String volumeName, BlockDeviceType type, int unit) {
        VimDiskInfo disk = new VimDiskInfo();
        disk.setVolumeName(volumeName);
        disk.setBlockDeviceType(type);
        disk.setApplianceBus(0);
        disk.setApplianceUnitNumber(unit);
        disk.setSizeMB(64);
        return disk;
    }

    private void attach(String name, String slot) throws Exception {
        File image = new File(dir, name + ".img");
        // truncate makes a sparse 64 MiB file that takes no real disk space until written.
        exec(null, "truncate", "-s", "64M", image.getPath());
        // --show prints the chosen loop device, and --partscan makes the kernel create its p1
        // partition device once a partition table is written.
        String loop = exec(null, "losetup", "--find", "--show", "--partscan", image.getPath()).trim();
        loops.add(loop);
        File devices = new File(dir, "dev");
        // mkdir only returns false on the second and third call, when the directory exists.
        devices.mkdir();
        Files.createSymbolicLink(new File(devices, name).toPath(), new File(loop).toPath());
        // The partition link dangles until the steps partition the disk and the loop's p1 appears.
        Files.createSymbolicLink(new File(devices, name + "1").toPath(), new File(loop + "p1").toPath());
        devicesBySlot.put(slot, new File(devices, name).getPath());
    }

    @After
    public void cleanUp() throws Exception {
        // A mount left by a failed step is detached lazily so the loop device can be released.
        if (mountRoot != null && new MountHelper(log, new DefaultCommandExecutorFactory()).isMounted(mountRoot)) {
            exec(null, "umount", "-l", mountRoot);
        }
        if (lvmEnvironment != null) {
            // Removes every volume group that the restricted lvm.conf sees, which are only those
            // on the test's devices; xargs -r skips vgremove when there are none.
            exec(lvmEnvironment, "sh", "-c", "vgs --noheadings -o vg_name | xargs -r vgremove -f");
        }
        // Loop devices are detached only after the volume groups on them are gone.
        for (String loop : loops) {
            exec(null, "losetup", "-d", loop);
        }
        if (dir != null) {
            // The image files and symlinks go last, once nothing uses them.
            FileUtils.deleteDirectory(dir);
        }
    }

    private static String exec(Map<String, String> environment, String... command) throws Exception {
        // Error output goes straight to the test's own stderr, so only standard output is
        // returned.
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        if (environment != null) {
            // The extra variables are added on top of the inherited environment.
            builder.environment().putAll(environment);
        }
        Process process = builder.start();
        // Output is read to the end before waitFor so a full pipe cannot block the process; its
        // exit value is ignored.
        String output = new String(IOUtils.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}
