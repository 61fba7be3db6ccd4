/*
 * Supplies the SLES-specific parts of initrd creation. It gives the default /boot/initrd-<version>
 * image path and an mkinitrd command that names the matching /boot/vmlinuz kernel and adds the
 * lvm2 feature. It also gives environment variables carrying the root device, and updates the
 * kernel module config with the requested modules.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.SysprepException;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class SlesMkinitrd extends AbstractInitrdCreator implements InitrdCreator {

    protected SlesMkinitrd(String root, List<String> modules, String rootDevice, Log logger) {
        super(root, modules, rootDevice, logger);
    }

    @Override
    public String getDefaultInitrdImage(String kernelVersion) {
        return "/boot/initrd-" + kernelVersion;
    }

    private String getDefaultKernelImage(String kernelVersion) {
        return "/boot/vmlinuz-" + kernelVersion;
    }

    @Override
    public List<String> getMkinitrdCommand(String initrdImage, String kernelVersion) {
        
        // For kernel 5.3.18 and image /boot/initrd-5.3.18 this yields: mkinitrd -k
        // /boot/vmlinuz-5.3.18 -i /boot/initrd-5.3.18 -f lvm2.
        return Arrays.asList("mkinitrd", "-k", getDefaultKernelImage(kernelVersion), "-i", 
            initrdImage, "-f", "lvm2");
    }

    @Override
    protected Map<String, String> getMkinitrdEnvMap() {
        Map<String, String> envMap = new HashMap<String, String>();
        
        envMap.put("rootdev", rootDevice);
        envMap.put("root_lvm2", "1");
        
        return envMap;
    }

    @Override
    public boolean updateConfig(TextFileReader reader, TextFileWriter writer) {
        SlesKernelConf kernelConf = new SlesKernelConf(root);
        try {
            kernelConf.read(reader);
        }
        catch (Exception e) {
            // A read failure is only logged, and the method goes on to add the modules to what the
            // config object holds.
            logger.warn("Caught exception while reading " + kernelConf.getFileName(), e);
        }
        int nChanged = kernelConf.addModule(modules);
        // When no module was added the write is skipped, so an unchanged config file is left
        // untouched and false is returned.
        if (nChanged == 0)
            return false;
        
        try {
            kernelConf.write(writer);
        }
        catch (Exception e) {
            throw new SysprepException("Caught exception while writing " + kernelConf.getFileName(), e);
        }
        
        return true;
    }
}
