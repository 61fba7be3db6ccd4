/*
 * Supplies the RedHat-specific parts that AbstractInitrdCreator needs: the default image path, the
 * mkinitrd command line, a rebuild check that always says yes, and a config update that changes
 * nothing.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 *
 * RedHat initrd creator (mkinitrd).
 *
 */
public class RedHatMkinitrd
    extends AbstractInitrdCreator
    implements InitrdCreator
{
    /**
     *
     * @param root root directory
     * @param vnicDriverModules modules to include
     * @param rootDiskControllerModule root device
     * @param log logger
     */
    public RedHatMkinitrd(String root, List<String> vnicDriverModules, String rootDiskControllerModule, Log log) {
        super(root, vnicDriverModules, rootDiskControllerModule, log);
    }

    @Override
    public String getDefaultInitrdImage(String kernelVersion) {
        // For kernel version K, the result is "/boot/initrd-K.img".
        return "/boot/initrd-" + kernelVersion + ".img";
    }

    @Override
    public List<String> getMkinitrdCommand(String initrdImage, String kernelVersion) {
        // -f lets mkinitrd overwrite an existing image, and -v makes it verbose. The image path
        // comes before the kernel version. Arrays.asList returns a fixed-size list, so callers
        // cannot add arguments to it.
        List<String> command = Arrays.asList("mkinitrd", "-v", "-f", "--force-lvm-probe", initrdImage, kernelVersion);
        return command;
    }

    @Override
    public boolean isRebuildNeeded(String initrdImage, CommandExecutorFactory commandExecutorFactory) {
        // Both arguments are ignored.
        return true;
    }

    @Override
    public boolean updateConfig(TextFileReader reader, TextFileWriter writer) {
        return false; // Nothing to do here.
    }

}
