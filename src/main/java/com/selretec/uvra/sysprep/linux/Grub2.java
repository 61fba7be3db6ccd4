/*
 * Installs GRUB 2 into a system mounted under root and regenerates its grub.cfg with that system's
 * own tools, running each through chroot. grubStem picks both the command prefix and the boot
 * subdirectory, so "grub2" runs grub2-install and grub2-mkconfig and writes /boot/grub2/grub.cfg.
 * install bind-mounts /dev and /proc, removes the device map, installs the boot blocks and strips
 * console hvc from GRUB_CMDLINE_LINUX. It then runs mkconfig, which reads /etc/default/grub, so
 * the edit is in place before regeneration. Afterwards every "(hdN," drive reference in the
 * generated file is set to hd0.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.BufferedTextFileReader;
import com.selretec.common.utils.BufferedTextFileWriter;
import com.selretec.common.utils.CommandExecutor;
import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.MountHelper;
import com.selretec.common.utils.ShellVariable;
import com.selretec.common.utils.SysprepException;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

public class Grub2 implements BootLoader {

    public static final String CONFIG_FILE_NAME = "grub.cfg";

    public static String NAME = "GRUB 2";

    public static final String ETC_DEFAULT_GRUB = "/etc/default/grub";

    private final String root;
    
    private final Log logger;
    
    private final CommandExecutorFactory commandExecutorFactory;
    
    private final String configFileName;
    
    private List<String> configContent;
    
    /**
     * Prefix for the install and mkconfig commands and name of the directory under /boot.
     */
    private final String grubStem;
    
    public Grub2(String root, Log logger, CommandExecutorFactory cmdExecFactory, String grubStem) {
        this.root = root;
        this.logger = logger;
        commandExecutorFactory = cmdExecFactory;
        // For example, root "/mnt/os" and stem "grub2" give "/mnt/os/boot/grub2/grub.cfg".
        configFileName = root + "/boot/" + grubStem + '/' + CONFIG_FILE_NAME;
        this.grubStem = grubStem;
    }

    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public void install(String osDevice) {
        String[] bindMounts = new String[] { "/dev", "/proc"};
        boolean[] bindMountStatus = new boolean[] {false, false};
        MountHelper mountHelper = new MountHelper(logger, commandExecutorFactory);
        try {
            for (int i = 0; i < bindMounts.length; i++) {
                mountHelper.bindMount(bindMounts[i], root + bindMounts[i]);
                bindMountStatus[i] = true;
            }
            BootLoaders.removeGrubDeviceMapFile(root, grubStem);
            installBootBlocks(osDevice);
            updateGrubCmdlineLinux(new BufferedTextFileReader(), new BufferedTextFileWriter());
            updateConfigFile();
        } catch (SysprepException e) {
            throw e;
        } catch (Exception e) {
            throw new SysprepException(e);
        } finally {
            for (int i = bindMounts.length - 1; i >= 0; i--)
                if (bindMountStatus[i])
                    try { mountHelper.unmount(root + bindMounts[i], MountHelper.UnmountErrorPolicy.LOG_WARNING_IF_NOT_FOUND);
                    } catch (Exception e) {
                        logger.info(e);
                    }
        }
    }
    
    /**
     * Returns false without writing when the variable is missing or has no console hvc setting to
     * remove. Read and write failures become a SysprepException naming the file.
     */
    boolean updateGrubCmdlineLinux(TextFileReader reader, TextFileWriter writer) {
        String fileName = root + ETC_DEFAULT_GRUB;
        try {
            List<String> contents = reader.read(fileName);
            if (!deleteConsoleHvc(contents))
                return false;
            writer.write(fileName, contents);
            return true;
        } catch (Exception e) {
            throw new SysprepException("Failed to update " + fileName, e);
        }
    }
    
    /**
     * Edits the GRUB_CMDLINE_LINUX value in the list and reports whether the list was updated.
     */
    private boolean deleteConsoleHvc(List<String> contents) {
        ShellVariable variable = ShellVariable.readVariable(contents, "GRUB_CMDLINE_LINUX");
        if (null == variable)
            return false;
        StringBuilder sb = new StringBuilder(variable.getValue());
        if (!BootLoaders.deleteConsoleHvc(sb))
            return false;
        variable.setValue(sb.toString());
        return ShellVariable.updateVarible(contents, variable);
    }
    
    /**
     * Runs "<stem>-install --no-floppy" on the given device inside the chroot; an executor
     * exception or a nonzero exit becomes a SysprepException.
     */
    void installBootBlocks(String osDevice) {
        int exitValue = 1;
        List<String> command = 
                Arrays.asList("chroot", root, grubStem + "-install", "--no-floppy", osDevice);
        CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
        try {
            exitValue = executor.exec(command, null);
        } catch (Exception e) {
            throw new SysprepException("Caught exeception while installing boot blocks, " + executor, e);
        }
        if (exitValue != 0)
            throw new SysprepException("Failed to install boot blocks, " + executor);
    }

    private void updateConfigFile() {
        int exitValue = 1;
        List<String> command =
                Arrays.asList("chroot", root, grubStem + "-mkconfig", "-o", configFileName.replaceFirst(root, ""));
        CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
        try {
            exitValue = executor.exec(command, null);
        } catch (Exception e) {
            throw new SysprepException("Caught exeception while updating config file, " + executor, e);
        }
        if (exitValue != 0)
            throw new SysprepException("Failed to update config file, " + executor);
        // The drive numbers are rewritten only after mkconfig has produced the file.
        updateConfigFileRoot(new BufferedTextFileReader(), new BufferedTextFileWriter());
    }
    
    // Replaces the drive number of the first "(hdN," reference on each line.
    boolean updateConfigContent(int grubRootDrive) {
        // Only the "(hdN," prefix is replaced and the partition part is kept, so "(hd1,msdos1)"
        // becomes "(hd0,msdos1)" for drive 0.
        String newGrubRootDrive = String.format("(hd%d,", grubRootDrive);
        boolean isChanged = false,
                isLineChanged = false;
        Pattern grubRootPattern = Pattern.compile("\\(hd[\\d]+,");
        
        for (int i = 0;  i < configContent.size(); i++) {
            String line = configContent.get(i);
            isLineChanged = false;
            // Lines whose first character is '#' and blank lines are never changed.
            if (line.startsWith("#") || line.trim().length() == 0)
                continue;
            Matcher matcher = grubRootPattern.matcher(line);
            String oldGrubRoot;
            if (matcher.find()) {
                oldGrubRoot = matcher.group();
                if (!oldGrubRoot.equals(newGrubRootDrive)) {
                    line = new StringBuilder(line).replace(matcher.start(), matcher.end(), newGrubRootDrive).toString();
                    isLineChanged = true;
                }
            }
            
            if (isLineChanged) {
                configContent.set(i, line);
                isChanged = true;
            }
        }
        return isChanged;
    }

    /**
     * Loads grub.cfg into configContent and forces drive 0. It writes the file only when a line
     * changed, and any failure becomes a SysprepException.
     */
    boolean updateConfigFileRoot(TextFileReader reader, TextFileWriter writer) {
        try {
            configContent = reader.read(configFileName);
            if (!updateConfigContent(0))
                return false;
            writer.write(configFileName, configContent);
            return true;
        } catch (Exception e) {
            throw new SysprepException("Caught exeception while updating config file " + configFileName, e);
        }
    }
    
    
    /**
     * Read-only view; configContent is null until updateConfigFileRoot has read the file.
     */
    List<String> getConfigContent() {
        return Collections.unmodifiableList(configContent);
    }

}
