/*
 * Installs GRUB Legacy into an operating system tree mounted under root, then rewrites that tree's
 * menu.lst. The public install runs fixed steps: it removes the grub device map, bind-mounts /dev
 * inside root, and refreshes the stage images when the grub shell version differs from the stage2
 * image version. It then feeds a batch script to the chrooted grub shell and rewrites the root,
 * kernel root= and LVM parameters in menu.lst. configContent is shared state that
 * updateConfigContent and getConfigContent need, so the file must be read into it first.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.BlkidEntry;
import com.selretec.common.utils.BufferedTextFileReader;
import com.selretec.common.utils.BufferedTextFileWriter;
import com.selretec.common.utils.CommandExecutor;
import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.DefaultFileHelper;
import com.selretec.common.utils.DeviceSpec;
import com.selretec.common.utils.FileHelper;
import com.selretec.common.utils.MountHelper;
import com.selretec.common.utils.StringHelper;
import com.selretec.common.utils.SysprepException;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

public class Grub implements BootLoader{

    public static final String CONFIG_FILE_NAME = "menu.lst";
    public static final String NAME = "GRUB Legacy";
    
    // Location of grub stage2 image version number string. 
    static final int STAGE2_VER_OFFSET         = 530;
    
    // Maximum length of grub stage2 version string in image file.
    static final int STAGE2_VER_MAX_LENGTH     = 16;
    
    private static final String GRUB_DIR = "/boot/grub";
    
    /**
     * Directory the target system is mounted at; it prefixes every file path and is the chroot
     * target for each command.
     */
    private final String root;
    private final Log logger;
    private CommandExecutorFactory commandExecutorFactory;
    private final String configFileName;
    /**
     * Lines of menu.lst, null until updateConfigFile or readConfigFile loads them;
     * updateConfigContent edits them in place.
     */
    private List<String> configContent;
    /**
     * Target used to transform the root= device spec on kernel lines.
     */
    private final BlkidEntry kernelRootBlkid;
    
    public Grub(String root, Log logger, CommandExecutorFactory cmdExecFactory, BlkidEntry kernelRootBlkid) {
        this.logger = logger;
        this.root = root;
        commandExecutorFactory = cmdExecFactory;
        // For example, root "/mnt/os" gives "/mnt/os/boot/grub/menu.lst".
        configFileName = root + GRUB_DIR + '/' + CONFIG_FILE_NAME;
        this.kernelRootBlkid = kernelRootBlkid;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void install(String osDevice) {
        try {
            BootLoaders.removeGrubDeviceMapFile(root, "grub");
            install(osDevice, 0);
            updateConfigFile(0,0);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SysprepException("Failed to install GRUB Legacy", e);
        }
    }

    /**
     * /dev is bind-mounted into root so the chrooted grub shell can reach the device nodes. The
     * bindMounted flag makes the finally block unmount only a mount that succeeded, and it runs
     * even when the image update or setup throws.
     */
    private void install(String installDrive, int installPartition) throws Exception {
        String bindMount = "/dev";
        boolean bindMounted = false;
        MountHelper mountHelper = new MountHelper(logger, commandExecutorFactory);
        try {
            mountHelper.bindMount(bindMount, root + bindMount);
            bindMounted = true;
            ensureImagesCurrent();
            int exitValue = installBootBlocks(installDrive, installPartition, commandExecutorFactory.createCommandExecutor());
            if (exitValue != 0)
                throw new Exception("Failed to install boot blocks: " + exitValue);
        } finally {
            if (bindMounted)
                mountHelper.unmount(root + bindMount, MountHelper.UnmountErrorPolicy.LOG_WARNING_IF_NOT_FOUND);
        }
    }
    
    /**
     * Compares the version reported by the chrooted grub shell with the string stored in the
     * stage2 image. When they match, nothing is copied; otherwise the stage files are copied from
     * the grub package's data directory and the new image version is logged.
     */
    private void ensureImagesCurrent() {
        FileHelper fileHelper = new DefaultFileHelper();
        String shellVersion = getShellVersion(root, commandExecutorFactory.createCommandExecutor());
        Path stage2Path = Paths.get(root, GRUB_DIR, "stage2");
        String bootImagesVersion = getStage2Version(stage2Path, fileHelper);
        logger.info("  Grub shell version " + shellVersion + ", boot images version " + bootImagesVersion);
        if (shellVersion.equals(bootImagesVersion))
            return;
        String packageDataDir = getPackageDataDir(root, commandExecutorFactory.createCommandExecutor());
        logger.info("  Update boot images from " + packageDataDir);
        updateImages(root, packageDataDir, GRUB_DIR, fileHelper);
        logger.info("  Boot images version " + getStage2Version(stage2Path, fileHelper));
    }
    
    /**
     * Copies stage1, stage2 and every file whose name ends in stage1_5 into root/boot/grub,
     * replacing existing files and keeping file attributes. The first failed copy ends the loop
     * with a RuntimeException, and files already copied stay replaced.
     */
    private static void updateImages(String root, String sourceDir, String targetDir, FileHelper fileHelper) {
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                String baseName = entry.getFileName().toString();
                return baseName.equals("stage1") || baseName.equals("stage2") || baseName.endsWith("stage1_5");
            }
        };
        List<Path> sourcePaths = fileHelper.listDir(Paths.get(root, sourceDir), filter);
        Path targetPath = Paths.get(root, GRUB_DIR);
        for (Path sourcePath : sourcePaths) {
            try {
                Files.copy(sourcePath, targetPath.resolve(sourcePath.getFileName()), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } catch (IOException e) {
                throw new RuntimeException("Caught exception copying " + sourcePath, e);
            }
        }
    }
    
    /**
     * Turns both an exception from the executor and a nonzero exit code into a RuntimeException
     * whose message includes the executor's string form.
     */
    static void exec(List<String> command, CommandExecutor executor) {
        int exitValue = 1;
        try {
            exitValue = executor.exec(command, null);
        } catch (Exception e) {
            throw new RuntimeException("Caught execption executing command: " + executor, e);
        }
        if (exitValue != 0)
            throw new RuntimeException("Command failed: " + executor);
    }

    /**
     * Lists the grub package's files with rpm inside the chroot and returns the directory part of
     * the first path containing "/stage1". For example, "/usr/share/grub/x86_64-redhat/stage1"
     * yields "/usr/share/grub/x86_64-redhat"; it returns "" when no line matches.
     */
    static String getPackageDataDir(String root, CommandExecutor executor) {
        List<String> command = Arrays.asList("chroot", root, "rpm", "-ql", "grub");
        exec(command, executor);
        for (String line : executor.getOutput()) {
            int i = line.indexOf("/stage1");
            if (i != -1)
                return line.substring(0, i);
        }
        return "";
    }
    
    static String getStage2Version(Path path, FileHelper fileHelper) {
        // Reads at most STAGE2_VER_MAX_LENGTH bytes starting at STAGE2_VER_OFFSET and decodes them
        // as a C-style string.
        byte[] buffer = fileHelper.readBytes(path, STAGE2_VER_OFFSET, STAGE2_VER_MAX_LENGTH);
        return StringHelper.decodeCString(buffer);
    }
    
    /**
     * Returns the text between "GRUB " and the first ')' on the first output line that has both.
     * For example, "grub (GNU GRUB 0.97)" yields "0.97", and it returns "" when no line qualifies.
     */
    static String getShellVersion(String root, CommandExecutor executor) {
        List<String> command = Arrays.asList("chroot", root, "grub", "--version");
        exec(command, executor);
        for (String line : executor.getOutput()) {
            int i = line.indexOf("GRUB ");
            int j = line.indexOf(')');
            if (i != -1 && j != -1)
                return line.substring(i + 5, j);
        }
        return "";
    }

    /**
     * Writes menu.lst back only when updateConfigContent reports a change, so an already correct
     * file is left untouched.
     */
    private void updateConfigFile(int grubRootDrive, int grubRootPartition) throws Exception {
        configContent = new BufferedTextFileReader().read(configFileName);
        if (updateConfigContent(grubRootDrive, grubRootPartition))
            new BufferedTextFileWriter().write(configFileName, configContent);
    }
    
    /**
     * Same load as in updateConfigFile but through a supplied reader; it must run before
     * updateConfigContent or getConfigContent.
     */
    void readConfigFile(TextFileReader reader) throws Exception {
        configContent = reader.read(configFileName);
    }
    
    void writeConfigFile(TextFileWriter writer) throws Exception {
        writer.write(configFileName, configContent);
    }
    
    /**
     * Edits configContent line by line and returns true if any line changed. The first (hdN,M) on
     * a line becomes the requested root, so (hd1,2) becomes (hd0,0) for arguments 0,0. On kernel
     * lines it also transforms root=, deletes every rd_LVM_LV parameter and strips the console hvc
     * setting.
     */
    boolean updateConfigContent(int grubRootDrive, int grubRootPartition) throws Exception {
        String newGrubRoot = String.format("(hd%d,%d)", grubRootDrive, grubRootPartition);
        boolean isChanged = false,
                isLineChanged = false;
        Pattern grubRootPattern = Pattern.compile("\\(hd[\\d]+,[\\d]+\\)");
        // Matches lines whose first word, after optional leading whitespace, is "kernel".
        Pattern kernelPattern = Pattern.compile("^\\s*\\bkernel\\b");
        // Supports: name, 'name' and "name" identifier naming modes:
        Pattern rootParamPattern = Pattern.compile("\\broot=([^\\s]+)");
        Pattern lvParamPattern = Pattern.compile("\\b(rd_LVM_LV=[^\\s]+)");
        
        for (int i = 0;  i < configContent.size(); i++) {
            String line = configContent.get(i);
            isLineChanged = false;
            // Only lines whose very first character is '#' are skipped; indented comment lines are
            // still processed.
            if (line.startsWith("#") || line.trim().length() == 0)
                continue;
            StringBuilder sb = new StringBuilder(line);
            Matcher matcher = grubRootPattern.matcher(sb);
            String oldGrubRoot;
            // Only the first drive reference on each line is checked or replaced.
            if (matcher.find()) {
                oldGrubRoot = matcher.group();
                if (!oldGrubRoot.equals(newGrubRoot)) {
                    sb.replace(matcher.start(), matcher.end(), newGrubRoot);
                    isLineChanged = true;
                }
            }
            if (kernelPattern.matcher(sb).find()) {
                matcher = rootParamPattern.matcher(sb);
                if (matcher.find()) {
                    String device = matcher.group(1); 
                    DeviceSpec oldDeviceSpec = DeviceSpec.fromString(device);
                    DeviceSpec newDeviceSpec = oldDeviceSpec.transform(kernelRootBlkid);
                    // A null transform means the root= device could not be matched to
                    // kernelRootBlkid, and the whole update stops with an exception.
                    if (newDeviceSpec == null) {
                        throw new Exception("Could not find blkid for " + kernelRootBlkid.getDevice());
                    }
                    if (!newDeviceSpec.equals(oldDeviceSpec)) {
                        sb.replace(matcher.start(1), matcher.end(1), newDeviceSpec.toString());
                        isLineChanged = true;
                    }
                }
                matcher = lvParamPattern.matcher(sb);
                while (matcher.find()) {
                    // Deleting from start(1) - 1 also removes the character before the parameter,
                    // usually the separating space, so " rd_LVM_LV=vg/lv" disappears whole. A new
                    // matcher is made because the builder has just changed.
                    sb.delete(matcher.start(1) - 1, matcher.end(1));
                    isLineChanged = true;
                    matcher = lvParamPattern.matcher(sb);
                }
                
                // The compound OR keeps a change made earlier on this line even when no hvc
                // console is removed.
                isLineChanged |= BootLoaders.deleteConsoleHvc(sb);
            }
            
            if (isLineChanged) {
                configContent.set(i, sb.toString());
                isChanged = true;
            }
        }
        return isChanged;
    }
    
    /**
     * Read-only view of the loaded lines; configContent must already be loaded.
     */
    List<String> getConfigContent() {
        return Collections.unmodifiableList(configContent);
    }

    /**
     * Maps installDrive to the grub name (hd7), sets the root partition on it, runs setup and
     * quits. For "/dev/sda" and partition 0, the input is "device (hd7) /dev/sda", "root (hd7,0)",
     * "setup (hd7)", "quit". A nonzero exit is returned, and the caller turns it into an
     * exception.
     */
    int installBootBlocks(String installDrive, int installPartition, CommandExecutor executor) throws Exception {
        int exitValue = 1;
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("device (hd7) %s\n", installDrive));
        sb.append(String.format("root (hd7,%d)\n", installPartition));
        sb.append(String.format("setup (hd7)\n"));
        sb.append("quit\n");
        String input = sb.toString();
        List<String> command = 
                Arrays.asList("chroot", root, "grub", "--batch", "--no-floppy");
        exitValue = executor.exec(command, input);
        if (exitValue == 0) {
            // The grub shell may exit with 0 even when setup failed, so the output
            // must contain "succeeded" and "Done" and must not contain "Error".
            String outputString = executor.getOutput().toString();
            // The output list is checked as a single string built by its toString.
            if (outputString.indexOf("Error") != -1 
                    || outputString.indexOf("succeeded") == -1
                    || outputString.indexOf("Done") == -1)
                throw new Exception(outputString);
        }
        return exitValue;
    }

}
