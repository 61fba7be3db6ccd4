/*
 * Wraps mount and umount as commands run through CommandExecutor, throwing on a nonzero exit, and
 * rereads /proc/mounts on every query. isMounted compares a lexically normalized path with the
 * mount points. lookupDeviceMountPath compares devices both as written and with links resolved.
 * Both rely on readMounts decoding the octal escapes the kernel writes for spaces and other
 * special characters.
 */
package com.selretec.common.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Mounts and unmounts file systems on this host, and looks them up in /proc/mounts.
 */
public class MountHelper {
    public enum UnmountErrorPolicy {
        LOG_WARNING_IF_NOT_FOUND
    }

    private static final String PROC_MOUNTS = "/proc/mounts";

    private final Log logger;
    private final CommandExecutorFactory commandExecutorFactory;

    public MountHelper(Log logger, CommandExecutorFactory commandExecutorFactory) {
        this.logger = logger;
        this.commandExecutorFactory = commandExecutorFactory;
    }

    public void mount(String device, String fsType, String mountPoint) throws Exception {
        // Runs mount -t fsType device mountPoint, which needs the mount point to exist already.
        run(Arrays.asList("mount", "-t", fsType, device, mountPoint));
    }

    public void bindMount(String source, String target) throws Exception {
        run(Arrays.asList("mount", "--bind", source, target));
    }

    /**
     * Unmounts what is mounted at the path. A path where nothing is mounted is only logged, as
     * LOG_WARNING_IF_NOT_FOUND says.
     */
    public void unmount(String mountPoint, UnmountErrorPolicy policy) throws Exception {
        // Checking first means an unmounted path never reaches umount, so it neither fails nor
        // throws.
        if (!isMounted(mountPoint)) {
            logger.warn("Nothing is mounted at " + mountPoint);
            return;
        }
        run(Arrays.asList("umount", mountPoint));
    }

    /**
     * Whether a file system is mounted exactly at the path. Symbolic links in the path are not
     * followed, so a link inside a replica never leads to this host's own mounts.
     */
    public boolean isMounted(String path) throws Exception {
        String normalized = normalize(path);
        for (String[] entry : readMounts()) {
            if (entry[1].equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns where the device is mounted, or null when it is not. A link to the device, such as a
     * /dev/mapper name, counts as the device.
     */
    public String lookupDeviceMountPath(String device) throws Exception {
        // getCanonicalPath resolves links, so a /dev/mapper name and the node it links to compare
        // equal.
        String canonicalDevice = new File(device).getCanonicalPath();
        for (String[] entry : readMounts()) {
            // Sources that do not start with / are compared only as written. The first matching
            // line in /proc/mounts wins.
            if (entry[0].equals(device) || (entry[0].startsWith("/")
                    && new File(entry[0]).getCanonicalPath().equals(canonicalDevice))) {
                return entry[1];
            }
        }
        return null;
    }

    private void run(List<String> command) throws Exception {
        CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
        int exitValue = executor.exec(command, null);
        if (exitValue != 0) {
            throw new Exception("Command failed: " + executor);
        }
    }

    private static String normalize(String path) {
        // Makes the path absolute and drops . and .. without touching the file system, so
        // /mnt/r/./var/ becomes /mnt/r/var.
        return new File(path).getAbsoluteFile().toPath().normalize().toString();
    }

    /**
     * Source and mount point of each line, with the octal escapes of /proc/mounts decoded.
     */
    private static List<String[]> readMounts() throws Exception {
        List<String[]> mounts = new ArrayList<String[]>();
        for (String line : new String(Files.readAllBytes(Paths.get(PROC_MOUNTS)), StandardCharsets.UTF_8).split("\n")) {
            // Fields are separated by spaces, since spaces inside a field are escaped. Lines with
            // fewer than two fields, such as the empty string after the final newline, are
            // skipped.
            String[] fields = line.split(" ");
            if (fields.length > 1) {
                mounts.add(new String[] { unescape(fields[0]), unescape(fields[1]) });
            }
        }
        return mounts;
    }

    private static String unescape(String field) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == '\\' && i + 3 < field.length()) {
                // Three octal digits become one char: \040 gives a space, so /mnt/my\040disk reads
                // as /mnt/my disk.
                sb.append((char) Integer.parseInt(field.substring(i + 1, i + 4), 8));
                i += 3;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
