/*
 * Prepares a replicated Linux system, mounted under a job-specific directory, to boot on new
 * hardware. It mounts the replica's volumes, then rewrites fstab, the boot loader, network and
 * kernel-module settings, rebuilds the initrd, creates runtime directories and writes run-once
 * entries, and finally unmounts. setJobContext must run first: it sets the mount root, root
 * volume, mount helpers and block-device table that the later steps share. Distribution-specific
 * branches read the job's OsInfo, which gatherOsInfo fills in from the replica during directory
 * creation.
 */
package com.selretec.uvra.sysprep.linux;

import com.google.common.collect.Lists;
import com.selretec.common.OsInfo;
import com.selretec.common.utils.Blkid;
import com.selretec.common.utils.BlkidEntry;
import com.selretec.common.utils.BufferedTextFileReader;
import com.selretec.common.utils.BufferedTextFileWriter;
import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.DefaultCommandExecutorFactory;
import com.selretec.common.utils.DefaultFileHelper;
import com.selretec.common.utils.FileHelper;
import com.selretec.common.utils.FileSystemsMounter;
import com.selretec.common.utils.Fstab;
import com.selretec.common.utils.LsbRelease;
import com.selretec.common.utils.MountHelper;
import com.selretec.common.utils.SourceVolumeInfoLinux;
import com.selretec.common.utils.SysprepException;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;
import com.selretec.uvra.sysprep.api.JobContext;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Each step builds replica paths by appending an absolute path to mountRoot, so every field below
 * stays null until setJobContext has run.
 */
public class DefaultLinuxSysprepHandler implements LinuxSysprepHandler {
    private JobContext jobContext;
    /**
     * Prefix for every replica path, e.g. "/mnt/job" + "/etc/fstab" gives "/mnt/job/etc/fstab";
     * the directory itself is created on mount and removed on unmount.
     */
    private String mountRoot;
    /**
     * The source volume named "/", found by getRootVolume; its device keys both the blkid lookup
     * and the initrd creator.
     */
    private SourceVolumeInfoLinux rootVolume;
    private MountHelper mountHelper;
    private FileSystemsMounter fileSystemsMounter;
    /**
     * These three are created with the handler and handed to every helper, so reads, writes and
     * commands all go through the same instances.
     */
    private CommandExecutorFactory commandExecutorFactory = new DefaultCommandExecutorFactory();
    private TextFileReader textFileReader = new BufferedTextFileReader();
    private TextFileWriter textFileWriter = new BufferedTextFileWriter();
    /**
     * Device path to blkid attributes; stays null until retrieveBlkidTable fills it, and that null
     * check limits retrieval to the first call.
     */
    private Map<String, BlkidEntry> blkidTable = null;

    /**
     * The only SCSI host adapter module: added to modprobe.conf on RHEL 5 and passed to the initrd
     * creator.
     */
    private static final String MODULE_LSI_LOGIC_PARALLEL = "mptspi";
    static final String MODULE_PCNET32 = "pcnet32";
    /**
     * Returned by getNicModule, so every NIC entry written for modprobe, hwconf and hwcfg names
     * this module.
     */
    static final String MODULE_E1000 = "e1000";

    // Directories created on the replica regardless of distribution.
    private static final List<DirectoryDescriptor> COMMON_MISSING_DIRECTORIES = Arrays.asList(
        new DirectoryDescriptor("/dev"),
        new DirectoryDescriptor("/proc", "a=rx"),
        new DirectoryDescriptor("/sys"),
        new DirectoryDescriptor("/tmp", "ug=rwx,o=rwxt"),
        new DirectoryDescriptor("/var/log"),
        new DirectoryDescriptor("/var/tmp", "ug=rwx,o=rwxt"),
        new DirectoryDescriptor("/opt/dbtk/log"),
        new DirectoryDescriptor("/media")
    );

    /**
     * Order matters: jobContext must be stored before getRootVolume reads it, and the blkid lookup
     * runs last because it reads the source volumes. An invalid context raises
     * IllegalArgumentException, not SysprepException. A later call keeps the blkid table from the
     * first call.
     */
    @Override
    public void setJobContext(JobContext context) throws SysprepException {
        jobContext = context;
        mountRoot = context.getContextLinux().getJobMountPoint();

        final String messagePrefix = "Invalid job context:";
        rootVolume = getRootVolume();

        if (rootVolume == null) {
            throw new IllegalArgumentException(messagePrefix + "No valid root volume specified in the source volumes.");
        }

        String bootDisk = context.getContextLinux().getBootDisk();
        if (bootDisk == null || bootDisk.isEmpty()) {
            throw new IllegalArgumentException(messagePrefix + "boot disk not specified.");
        }

        // The mounter gets the source volume list as it stands now, so volumes added to the
        // context afterwards are not mounted.
        mountHelper = new MountHelper(jobContext.getLogger(), commandExecutorFactory);
        fileSystemsMounter = new FileSystemsMounter(mountHelper, jobContext.getLogger(), mountRoot,
                jobContext.getContextLinux().getSourceVolumes());

        retrieveBlkidTable();
    }

    /**
     * mkdirs returns false both when the directory already exists and when creation fails, so the
     * checks tell the cases apart: an existing directory only logs a warning, an existing file or
     * a failed creation throws. Any mount failure is logged and wrapped in SysprepException.
     */
    @Override
    public void mountReplicaFileSystems() throws SysprepException {
        jobContext.getLogger().info("Mount replica file systems");

        File desiredMountRootDir = new File(mountRoot);
        if (!desiredMountRootDir.mkdirs()) {
            if (!desiredMountRootDir.isDirectory()) {
                if(desiredMountRootDir.exists()){
                    throw new SysprepException("Directory " + mountRoot + " could not be created because a non-directory already exists.");
                } else {
                    throw new SysprepException("Directory " + mountRoot + " could not be created.");
                }
            }
            jobContext.getLogger().warn("Directory " + mountRoot + " already exists. Proceeding anyway.");
        }

        try {
            fileSystemsMounter.mountAllVolumes();
        } catch (Exception e) {
            final String message = "Failed to mount replica file systems.";
            jobContext.getLogger().error(message, e);
            throw new SysprepException(message, e);
        }
    }

    /**
     * Looks up the root device in the blkid table. That table holds only replicated and swap
     * volumes, so kernelRootBlkid is null when the root volume is in neither group. BootLoaders
     * picks the implementation, which then installs onto the context's boot disk.
     */
    @Override
    public void installBootLoader() throws SysprepException {
        String bootDisk = jobContext.getContextLinux().getBootDisk();
        jobContext.getLogger().info("Install boot loader on " + bootDisk);

        BlkidEntry kernelRootBlkid = blkidTable.get(rootVolume.getDevice());

        BootLoader bootLoader = BootLoaders.createBootLoader(mountRoot, jobContext.getLogger(), commandExecutorFactory,
                kernelRootBlkid);
        bootLoader.install(bootDisk);

        jobContext.getLogger().info("  " + bootLoader.getName() + " installed and configured");
    }

    /**
     * The fstab file is written back only when update reports a change. A SysprepException from
     * the helpers is rethrown as is, so it is not logged or wrapped a second time. Any other
     * exception is logged and wrapped.
     */
    @Override
    public void updateFstab() throws SysprepException {
        jobContext.getLogger().info("Update fstab");

        Fstab fstab = new Fstab(mountRoot + "/etc/fstab");

        try {
            fstab.read(textFileReader);
            fstab.parse();
            if (fstab.update(jobContext.getContextLinux().getSourceVolumes(), blkidTable)) {
                fstab.write(textFileWriter);
            }
        } catch (SysprepException e) {
            throw e;
        } catch (Exception e) {
            final String message = "Failed to update fstab.";
            jobContext.getLogger().error(message, e);
            throw new SysprepException(message, e);
        }
    }

    /**
     * The common directories are created before gatherOsInfo runs, while the distribution-specific
     * list needs the gathered OsInfo. An unknown distribution makes getMissingDirectories throw,
     * and that is wrapped here like any other failure.
     */
    @Override
    public void createMissingFilesAndDirectories() throws SysprepException {
        jobContext.getLogger().info("Create missing files and directories");
        DirectoryMaker directoryMaker = new DirectoryMaker(mountRoot, jobContext.getLogger(), commandExecutorFactory);

        try {
            createMissingDirectories(COMMON_MISSING_DIRECTORIES, directoryMaker);

            gatherOsInfo();
            createMissingDirectories(getMissingDirectories(), directoryMaker);

            // Matches only major version 12; each link call gets a new command executor.
            if (isUbuntu(12)) {
                // Link /var/run and /var/lock into /run
                directoryMaker.makeSymbolicLink("/var/run", "/run", commandExecutorFactory.createCommandExecutor());
                directoryMaker.makeSymbolicLink("/var/lock", "/run/lock", commandExecutorFactory.createCommandExecutor());
            }
            // Runs for any Ubuntu major version, after the floppy0 directory from the distribution
            // list has been created.
            if (isUbuntu()) {
            	directoryMaker.makeSymbolicLink("/media/floppy", "/media/floppy0", commandExecutorFactory.createCommandExecutor());
            }
            
            File file = new File(mountRoot+"/etc/mtab");
            // createNewFile makes an empty mtab only when none exists; an existing file is left
            // unchanged.
            file.createNewFile();
            
        } catch (Exception e) {
            final String message = "Failed to create missing files and directories";
            jobContext.getLogger().error(message, e);
            throw new SysprepException(message, e);
        }
    }

    // Looks for the name anywhere in the replica's /etc/passwd; any read error counts as not present.
    private boolean checkIfUserGroupPresent(String name)
	{
		try
		{
			// Only /etc/passwd is searched, so a name that exists only as a group is reported
			// absent.
			String filename = mountRoot + "/etc/passwd";
			FileInputStream fstream = new FileInputStream(filename);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			String strLine;
			while ((strLine = br.readLine()) != null) {
				// A plain substring test: "gdm" matches any line containing those letters, in any
				// field, not only a user name field.
				if (strLine.contains(name)) {
					br.close();
					return true;
				}
			}
			in.close();
			br.close();
		} catch (Exception e) {
		}

		return false;
	}
    
    /**
     * Runs in a fixed order: interface files, then hardware files, then udev persistent net rules;
     * all three use the same NIC list.
     */
    @Override
    public void updateNetworkConfig() throws SysprepException {
        jobContext.getLogger().info("Update network configuration");
        updateInterfaceConfig();
        updateHardwareConfig();
        updatePersistentNetRules();
    }
 
    /**
     * Only RHEL 5 (hwconf) and SLES 10 (hwcfg) have hardware files to update; any other
     * distribution does nothing here.
     */
    private void updateHardwareConfig() {
        if (isRhel5()) {
            updateHwconf();
        } else if (isSles(10)) {
            updateHwcfg();
        }
    }

    /**
     * On V2V jobs nothing changes. For RHEL 5 the file is read, cleared of all SCSI HBA and NIC
     * modules, then given mptspi plus one e1000 entry per NIC, e.g. two NICs give
     * addNicModules("e1000", 2); with zero NICs no NIC module is added. RHEL 6, Ubuntu and SLES do
     * nothing, and any other OS throws.
     */
    @Override
    public void updateModprobe() throws SysprepException {
        jobContext.getLogger().info("Update modprobe.conf");

        if (jobContext.isV2V()) {
            jobContext.getLogger().info("No update for V2V");
        } else if (isRhel5()) {
            try {
                ModProbeConf modProbeConf = new ModProbeConf(mountRoot);
                modProbeConf.read(textFileReader);
                modProbeConf.removeAllScsiHbaModules();
                modProbeConf.addScsiHbaModules(new String[]{MODULE_LSI_LOGIC_PARALLEL});

                modProbeConf.removeAllNicModules();
                int nicCount = jobContext.getContextLinux().getNics().size();
                if (nicCount > 0) {
                    modProbeConf.addNicModules(getNicModule(), nicCount);
                }

                modProbeConf.write(textFileWriter);
            } catch (Exception e) {
                final String message = "Failed to update modprobe.conf";
                jobContext.getLogger().error(message, e);
                throw new SysprepException(message, e);
            }
        } else if (isRhel6()) {
            // nothing to update for RHEL 6
        } else if (isUbuntu()) {
            // nothing to update for Ubuntu
        } else if (isSles()) {
            // nothing to update for SLES
        } else {
            final String message = "Updating modprobe.conf not implemented for " + jobContext.getOsInfo();
            jobContext.getLogger().error(message);
            throw new SysprepException(message);
        }
    }

    /**
     * The module list always holds only mptspi. The factory picks a creator for the OsInfo, which
     * updates its configuration before building the image named in the context for the context's
     * kernel version.
     */
    @Override
    public void rebuildInitrd() throws SysprepException {
        jobContext.getLogger().info("Rebuild initrd");

        InitrdCreatorFactory initrdCreatorFactory = new DefaultInitrdCreatorFactory();

        List<String> modules = Arrays.asList(new String[]{MODULE_LSI_LOGIC_PARALLEL});

        InitrdCreator initrdCreator = initrdCreatorFactory.createInitrdCreator(jobContext.getOsInfo(), mountRoot,
                modules, rootVolume.getDevice(), jobContext.getLogger());
        initrdCreator.updateConfig(textFileReader, textFileWriter);
        initrdCreator.create(jobContext.getContextLinux().getInitrdImage(),
                jobContext.getContextLinux().getKernelVersion(), commandExecutorFactory);
    }

    /**
     * Any non-SUSE OS returns at once. For SLES the helper gets the list of drivers treated as
     * working in the replica's X configuration.
     */
    @Override
    public void updateX11Config() throws SysprepException {
        if (!isSles()) {
            // only SLES gets its X11 configuration updated
            return;
        }

        jobContext.getLogger().info("Update X11 configuration");
        // The drivers are listed in a fixed order and passed as is to SlesX11Config.
        List<String> WORKING_DRIVERS = Arrays.asList("vmware", "vesa", "fbdev");

        SlesX11Config x11Config = new SlesX11Config(mountRoot, jobContext.getLogger());
        FileHelper fileHelper = new DefaultFileHelper();
        x11Config.update(WORKING_DRIVERS, fileHelper, textFileReader, textFileWriter);
    }

    /**
     * A null or empty entry list returns before the file is touched, so an older run-once.conf
     * stays in place. Otherwise the old file is deleted and the entries are written in list order
     * to mountRoot + "/etc/DT/run-once.conf".
     */
    @Override
    public void setRunOnceAtReplicaStartup() throws SysprepException {
        jobContext.getLogger().info("Set run-once entries at replica startup");

        final String RUN_ONCE_CONF_FILE = mountRoot + "/etc/DT/run-once.conf";

        List<String> runOnceEntries = jobContext.getContextLinux().getRunOnceAtReplicaStartup();
        if (runOnceEntries == null || runOnceEntries.isEmpty()) {
            return;
        }

        // Remove the file before writing the new run-once entries.
        File confFile = new File(RUN_ONCE_CONF_FILE);
        if (confFile.exists()) {
            // The result of delete is ignored; a failed write afterwards is what raises the error.
            confFile.delete();
        }

        try {
            textFileWriter.write(RUN_ONCE_CONF_FILE, runOnceEntries);
        } catch (Exception e) {
            final String message = "Failed to write " + RUN_ONCE_CONF_FILE + ".";
            jobContext.getLogger().error(message, e);
            throw new SysprepException(message, e);
        }
    }

    /**
     * A null mounter means setJobContext never got as far as creating it, for example when it
     * threw on a missing boot disk, so there is nothing to unmount. An unmount failure throws
     * before the cleanup below runs.
     */
    @Override
    public void unmountReplicaFileSystems() throws SysprepException {
        jobContext.getLogger().info("Unmount replica file systems");

        if (fileSystemsMounter == null) {
            return;
        }

        try {
            fileSystemsMounter.unmountAllVolumes();
        } catch (Exception e) {
            final String message = "Failed to unmount replica file systems.";
            jobContext.getLogger().error(message, e);
            throw new SysprepException(message, e);
        }

        try {
            File mountRootDir = new File(mountRoot);
            // File.delete removes only an empty directory, so leftover content leaves the mount
            // root in place with just a warning; cleanup problems never fail the step.
            if (mountRootDir.exists() && !mountRootDir.delete()) {
                jobContext.getLogger()
                        .warn("Unable to clean up directory used for mounting replica root volume: " + mountRoot);
            }
        } catch (Exception e) {
            jobContext
                    .getLogger()
                    .warn("Exception occured while trying to cleanup directory used for mounting replica root volume: "
                            + mountRoot, e);
        }
    }

    /**
     * Only replicated volumes and volumes of type "swap" are queried, e.g. "/" (replicated), swap
     * (not replicated) and "/data" (not replicated) give the device list for "/" and swap only. A
     * failed query is logged and wrapped in SysprepException.
     */
    private void retrieveBlkidTable() throws SysprepException {
        if (blkidTable != null) {
            return;
        }

        List<String> devices = new ArrayList<String>();
        for (SourceVolumeInfoLinux volume : jobContext.getContextLinux().getSourceVolumes()) {
            // Retrieve block device information only for replicated and swap volumes.
            if (volume.isReplicated() || volume.getFsType().equals("swap")) {
                devices.add(volume.getDevice());
            }
        }

        try {
            blkidTable = Blkid.retrieveBlkidTable(devices, commandExecutorFactory.createCommandExecutor());
        } catch (Exception e) {
            final String message = "Failed to retrieve block device attributes.";
            jobContext.getLogger().error(message, e);
            throw new SysprepException(message, e);
        }
    }

    /**
     * Returns the first source volume whose name is exactly "/", or null when none matches;
     * setJobContext turns that null into an IllegalArgumentException.
     */
    private SourceVolumeInfoLinux getRootVolume() {
        for (SourceVolumeInfoLinux volume : jobContext.getContextLinux().getSourceVolumes()) {
            if (volume.getVolumeName().equals("/")) {
                return volume;
            }
        }

        return null;
    }

    /**
     * The factory chooses the interface-config variant from the OsInfo; log lines are indented by
     * two spaces to nest under the step message.
     */
    private void updateInterfaceConfig() throws SysprepException {
        // increase indent on log messages
        final String LOG_PREFIX = "  ";
        jobContext.getLogger().info(
                "Update interface config for " + jobContext.getContextLinux().getNics().size() + " NIC(s)");

        InterfaceConfigFactory interfaceConfigFactory = new DefaultInterfaceConfigFactory();
        InterfaceConfig interfaceConfig = interfaceConfigFactory
                .createInterfaceConfig(jobContext.getOsInfo(), mountRoot, jobContext.getContextLinux().getNics());
        interfaceConfig.setLog(jobContext.getLogger(), LOG_PREFIX);
        interfaceConfig.update(textFileReader, textFileWriter);
    }

    /**
     * The NIC module is set only for non-V2V RHEL 5 releases below minor 6: 5.4 passes e1000,
     * while 5.6 or a V2V job passes null. A missing hwconf file is only logged; the file is
     * rewritten only when updateNics reports a change.
     */
    private void updateHwconf() throws SysprepException {
        Hwconf hwconf = new Hwconf(mountRoot);

        try {
            hwconf.read(textFileReader);

            String nicModule = null;
            // add nic module to NET section of hwconf file for versions of RHEL 5 older than 5.6
            if (!jobContext.isV2V() && jobContext.getOsInfo().getMinor() < 6) {
                nicModule = getNicModule();
            }

            boolean isUpdated = hwconf.updateNics(jobContext.getContextLinux().getNics(), nicModule);
            if (isUpdated) {
                hwconf.write(textFileWriter);
            }
        } catch (FileNotFoundException e) {
            jobContext.getLogger().info("No hwconf file found.");
        } catch (Exception e) {
            final String message = "Failed to udpate hwconf.";
            jobContext.getLogger().error(message, e);
            throw new SysprepException(message, e);
        }
    }

    /**
     * One hwcfg file per NIC, named from PCI bus 2 and the NIC's index as slot, e.g. three NICs
     * give slots 0, 1 and 2.
     */
    private void updateHwcfg() {
        final int DEFAULT_NIC_PCI_BUS = 2;
        String nicModule = getNicModule();

        for (int i = 0; i < jobContext.getContextLinux().getNics().size(); i++) {
            String cfgName = SlesHwcfg.formatPciSlotCfgName(DEFAULT_NIC_PCI_BUS, i);
            SlesHwcfg hwcfg = new SlesHwcfg(mountRoot, cfgName);
            try {
                // Read errors are ignored so a file that does not exist yet can still be written
                // when updateNic reports a change.
                hwcfg.read(textFileReader);
            } catch (Exception e) {
                // file may not have existed yet
            }
            boolean isUpdated = hwcfg.updateNic(nicModule);
            if (isUpdated) {
                try {
                    // Only write failures are fatal here; they are logged and stop the loop for
                    // the remaining NICs.
                    hwcfg.write(textFileWriter);
                } catch (Exception e) {
                    final String message = "Failed to udpate " + hwcfg.getFileName();
                    jobContext.getLogger().error(message, e);
                    throw new SysprepException(message, e);
                }
            }
        }
    }

    /**
     * The rules file under /etc/udev/rules.d is rewritten for the context's NICs; the SLES 10 flag
     * is passed to the helper. A missing rules file is only logged.
     */
    private void updatePersistentNetRules() throws SysprepException {
        final String DEFAULT_RULES_DIR = "/etc/udev/rules.d";
        PersistentNetRules persistentNetRules = new PersistentNetRules(mountRoot, DEFAULT_RULES_DIR, isSles(10));

        try {
            persistentNetRules.updateFile(jobContext.getContextLinux().getNics());
        } catch (FileNotFoundException e) {
            jobContext.getLogger().info("No persistent net rules file found.");
        } catch (Exception e) {
            final String message = "Failed to udpate persistent net rules.";
            jobContext.getLogger().error(message, e);
            throw new SysprepException(message, e);
        }
    }

    /**
     * These checks read the job's OsInfo on each call, so their result depends on whether
     * gatherOsInfo has already filled it in.
     */
    private boolean isRhel5() {
        OsInfo osInfo = jobContext.getOsInfo();
        return osInfo.getDistro() == OsInfo.Distributor.RED_HAT && osInfo.getMajor() == 5;
    }

    private boolean isRhel6() {
        OsInfo osInfo = jobContext.getOsInfo();
        return osInfo.getDistro() == OsInfo.Distributor.RED_HAT && osInfo.getMajor() == 6;
    }

    /**
     * Matches any SUSE release; isSles(int) below narrows it to one major version.
     */
    private boolean isSles() {
        OsInfo osInfo = jobContext.getOsInfo();
        return osInfo.getDistro() == OsInfo.Distributor.SUSE;
    }

    private boolean isSles(int majorVersion) {
        OsInfo osInfo = jobContext.getOsInfo();
        return osInfo.getDistro() == OsInfo.Distributor.SUSE && osInfo.getMajor() == majorVersion;
    }

    private boolean isUbuntu() {
        OsInfo osInfo = jobContext.getOsInfo();
        return osInfo.getDistro() == OsInfo.Distributor.UBUNTU;
    }

    /**
     * Exact major-version match, e.g. 12 matches an OsInfo with major 12 but not 10 or 14.
     */
    private boolean isUbuntu(int majorVersion) {
        OsInfo osInfo = jobContext.getOsInfo();
        return osInfo.getDistro() == OsInfo.Distributor.UBUNTU && osInfo.getMajor() == majorVersion;
    }

    /**
     * Entries are handled in list order. A missing path is created. An existing directory gets its
     * mode reapplied only when it is a mount point, and is otherwise left alone. An existing
     * non-directory is only logged.
     */
    private void createMissingDirectories(List<DirectoryDescriptor> missingDirectories, DirectoryMaker directoryMaker)
            throws Exception {
        for (DirectoryDescriptor directoryDescriptor : missingDirectories) {
            if (directoryMaker.exists(directoryDescriptor)) {
                // existing directories only get their permissions set when something is mounted on them
                if (directoryMaker.isDirectory(directoryDescriptor)) {
                    if (directoryMaker.isMountPoint(directoryDescriptor)) {
                        directoryMaker.chmod(directoryDescriptor);
                    }
                } else {
                    jobContext.getLogger().warn(
                            "Sysprep unexpectedly found non-directory at " + directoryDescriptor.getName());
                }
            } else {
                directoryMaker.make(directoryDescriptor);
            }
        }
    }

    /**
     * Builds the ordered directory list for the detected distribution, with optional entries added
     * only when the replica has the matching init script or passwd entry. Every recognized branch
     * adds fixed entries, so the empty-list check fails only when no branch matched, e.g. for RHEL
     * 7 or Ubuntu 14.
     */
    private List<DirectoryDescriptor> getMissingDirectories() {
        // A linked list keeps insertion order, so parents such as /var/lock come before children
        // such as /var/lock/subsys.
        List<DirectoryDescriptor> result = Lists.newLinkedList();

        FileHelper fileHelper = new DefaultFileHelper();

        if (isRhel5()) {
            result.add(new DirectoryDescriptor("/var/lock", "ug=rwx,o=rx", null, "lock"));
            result.add(new DirectoryDescriptor("/var/lock/subsys"));
            result.add(new DirectoryDescriptor("/var/log/audit", "u=rwx,g=rx,o="));
            result.add(new DirectoryDescriptor("/var/run"));
            result.add(new DirectoryDescriptor("/var/run/dbus"));
            result.add(new DirectoryDescriptor("/var/run/netreport", "ug=rwx,o=rx"));

            if (isServiceInstalled("httpd", fileHelper)) {
                result.add(new DirectoryDescriptor("/var/log/httpd", "u=rwx,go="));
            }

            if (isServiceInstalled("smb", fileHelper)) {
                result.add(new DirectoryDescriptor("/var/log/samba", "u=rwx,go="));
            }

            addMySqlRunDir(result);
        } else if (isRhel6()) {
            result.add(new DirectoryDescriptor("/var/lock", "ug=rwx,o=rx", null, "lock"));
            result.add(new DirectoryDescriptor("/var/lock/subsys"));
            result.add(new DirectoryDescriptor("/var/log/audit", "u=rwx,g=rx,o="));
            result.add(new DirectoryDescriptor("/var/log/sa"));
            result.add(new DirectoryDescriptor("/var/run"));
            result.add(new DirectoryDescriptor("/var/run/dbus"));
            result.add(new DirectoryDescriptor("/var/run/mdadm", "u=rwx,go="));
            result.add(new DirectoryDescriptor("/var/run/netreport", "ug=rwx,o=rx"));
            result.add(new DirectoryDescriptor("/var/run/NetworkManager"));
            
	    String HALDAEMON = "haldaemon";
            // The hald cache and run directories are added only when "haldaemon" appears somewhere
            // in the replica's passwd file.
            if (checkIfUserGroupPresent(HALDAEMON)) {
		result.add(new DirectoryDescriptor("/var/cache/hald", "u=rwx,go=", HALDAEMON, HALDAEMON));
		result.add(new DirectoryDescriptor("/var/run/hald", "u=rwx,go=", HALDAEMON, HALDAEMON));
	    }
	    
            if (isServiceInstalled("httpd", fileHelper)) {
                result.add(new DirectoryDescriptor("/var/log/httpd", "u=rwx,go="));
                result.add(new DirectoryDescriptor("/var/run/httpd", "u=rwx,g=x,o="));
            }

            if (isServiceInstalled("smb", fileHelper)) {
                result.add(new DirectoryDescriptor("/var/log/samba", "u=rwx,go="));
            }

            addMySqlRunDir(result);
        } else if (isSles()) {
            result.add(new DirectoryDescriptor("/var/lock", "ug=rwx,o=rt", null, "uucp"));
            result.add(new DirectoryDescriptor("/var/lock/subsys"));
            result.add(new DirectoryDescriptor("/var/log/audit", "u=rwx,go="));
            result.add(new DirectoryDescriptor("/var/log/cups", "u=rwx,go=rx", "lp", "lp"));
            result.add(new DirectoryDescriptor("/var/log/YaST2", "u=rwx,go="));
            result.add(new DirectoryDescriptor("/var/run"));
            result.add(new DirectoryDescriptor("/var/run/dbus", null, "messagebus", "messagebus"));
            result.add(new DirectoryDescriptor("/var/run/nscd"));
            result.add(new DirectoryDescriptor("/var/cache/sax/files"));
            result.add(new DirectoryDescriptor("/var/cache/sax/sysp/rdbms"));

            // SLES 10 and 11 get different apparmor log modes, and only SLES 10 gets the resmgr
            // directory; other SLES versions get neither.
            if (isSles(10)) {
                result.add(new DirectoryDescriptor("/var/log/apparmor", "u=rwx,go="));
                result.add(new DirectoryDescriptor("/var/run/resmgr/classes"));
            } else if (isSles(11)) {
                
                result.add(new DirectoryDescriptor("/var/log/apparmor", "u=rwx,go=rx"));
            }
            
            // gdm directories depend on both a passwd match and the SLES major version.
            addSlesGdmDirs(result);
            if (isServiceInstalled("apache2", fileHelper)) {
                result.add(new DirectoryDescriptor("/var/log/apache2", "u=rwx,g=rx,o="));
            }

            if (isServiceInstalled("smb", fileHelper)) {
                result.add(new DirectoryDescriptor("/var/log/samba", "u=rwx,g=rx,o="));
            }

            addMySqlRunDir(result);
        } else if (isUbuntu(10)) {
            result.add(new DirectoryDescriptor("/media/floppy0"));
            result.add(new DirectoryDescriptor("/var/cache"));
            result.add(new DirectoryDescriptor("/var/cache/pppconfig"));
            result.add(new DirectoryDescriptor("/var/lock", "ug=rwx,o=rwxt"));
            result.add(new DirectoryDescriptor("/var/lock/subsys"));
            result.add(new DirectoryDescriptor("/var/run"));
            
            if (isServiceInstalled("apache2", fileHelper)) {
              result.add(new DirectoryDescriptor("/var/log/apache2", "u=rwx,g=rx,o=", null, "adm"));
          }
            
            if(isServiceInstalled("smbd", fileHelper)){
            	result.add(new DirectoryDescriptor("/var/log/samba", "u=rwx,go=rx"));
            }
            
            addMySqlRunDir(result);
        } else if (isUbuntu(12)) {
            result.add(new DirectoryDescriptor("/media/cdrom"));
            result.add(new DirectoryDescriptor("/media/floppy0"));
            result.add(new DirectoryDescriptor("/var/cache"));
            result.add(new DirectoryDescriptor("/var/cache/pppconfig"));
            result.add(new DirectoryDescriptor("/var/crash", "u=rwx,g=rwxs,o=rwxt", null, "whoopsie"));
            result.add(new DirectoryDescriptor("/run"));
            
            if (isServiceInstalled("apache2", fileHelper)) {
              result.add(new DirectoryDescriptor("/var/log/apache2", "u=rwx,g=rx,o=", null, "adm"));
          }

            if (isServiceInstalled("smbd", fileHelper)) {
              result.add(new DirectoryDescriptor("/var/log/samba", "u=rwx,g=rx,o=", null, "adm"));
          }
        }

        // Reached empty only when the OS matched no branch; the exception reaches the caller
        // wrapped by createMissingFilesAndDirectories.
        if (result.isEmpty()) {
            String message = "Missing directories not defined yet for " + jobContext.getOsInfo();
            jobContext.getLogger().error(message);
            throw new SysprepException(message);
        }
        return result;
    }

    /**
     * Adds nothing when "gdm" is absent from passwd or when the SLES major version is neither 10
     * nor 11.
     */
    private void addSlesGdmDirs(List<DirectoryDescriptor> result) {
        
	String GDM = "gdm";
	if(!checkIfUserGroupPresent(GDM))
	    return;
	    
        if (isSles(10)) {
            result.add(new DirectoryDescriptor("/var/log/gdm", "u=rwx,g=rx,o=", "gdm", "gdm"));
        } else if (isSles(11)) {
            result.add(new DirectoryDescriptor("/var/log/gdm", "u=rwx,g=rwx,o=t", null, "gdm"));
            result.add(new DirectoryDescriptor("/var/run/gdm", "u=rwx,g=rwx,o=rt", "gdm", "gdm"));
        }
    }

    /**
     * Adds /var/run/mysqld only when "mysql" appears somewhere in the replica's passwd file.
     */
    private void addMySqlRunDir(List<DirectoryDescriptor> result) {

	String MYSQL = "mysql";
        if (checkIfUserGroupPresent(MYSQL)) {
            result.add(new DirectoryDescriptor("/var/run/mysqld", "u=rwx,go=rx", "mysql", "mysql"));
        }
    }

    /**
     * A service counts as installed when its init script exists in the replica, e.g. "/mnt/job" +
     * "/etc/init.d/" + "httpd".
     */
    private boolean isServiceInstalled(String serviceName, FileHelper fileHelper) {
        return fileHelper.exists(mountRoot + "/etc/init.d/" + serviceName);
    }

    /**
     * Always returns e1000, whatever the OS or NIC count.
     */
    private String getNicModule() {
        return MODULE_E1000;
    }

    /**
     * Reads release data from the replica and writes it into the OsInfo object held by the job
     * context, so later isRhel5, isSles and isUbuntu calls see the replica's values.
     */
    private void gatherOsInfo() throws Exception {
        LsbRelease lsbRelease = new LsbRelease(mountRoot, jobContext.getLogger());
        lsbRelease.gather(commandExecutorFactory);
        lsbRelease.fillOsInfo(jobContext.getOsInfo());
    }

    /**
     * The not-mounted SysprepException is thrown inside the try, so the catch also catches it;
     * callers then see the "Could not determine" message, with the original exception as its
     * cause.
     */
    @Override
    public void throwIfReplicaFileSystemsAreNotMounted() throws SysprepException {
        try {
            if (!mountHelper.isMounted(mountRoot)) {
                // The replica filesystems are not mounted at the expected mount point.
                throw new SysprepException("No replica filesystems are mounted at " + mountRoot);
            }
        } catch (Exception e) {
            final String message = "Could not determine if replica disks are already mounted at " + mountRoot;
            throw new SysprepException(message, e);
        }
    }
}
