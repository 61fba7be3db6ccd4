package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.FileHelper;
import com.selretec.common.utils.StringQuoter;
import com.selretec.common.utils.SysprepException;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * X11 Config fix for SLES. 
 * 
 * If xorg.conf does not use any of the given working drivers, it is replaced
 * with a copy of xorg.conf.install. If xorg.conf.install does not exist,
 * xorg.conf is deleted so the X server falls back to its default driver.
 */
public class SlesX11Config {
    private final String root;
    private final Log log;
    
    private static final String XORG_CONF = "/etc/X11/xorg.conf";
    private static final String XORG_CONF_INSTALL = "/etc/X11/xorg.conf.install";
    
    protected SlesX11Config(String root, Log log) {
        this.root = root;
        this.log = log;
    }
    
    /**
     * Update the x11 config.
     * 
     * @param drivers list of working driver names. If X11 config uses any of these, it is left alone
     * @return true if the current config was updated/deleted etc.
     */
    public boolean update(List<String> drivers, FileHelper fileHelper, TextFileReader reader,
            TextFileWriter writer) {

        // Both paths sit under root, so root "/mnt/sys" gives "/mnt/sys/etc/X11/xorg.conf".
        String currentConf = root + XORG_CONF;
        String installConf = root + XORG_CONF_INSTALL;
        
        if (!fileHelper.exists(currentConf)) {
            log.info("No updte: file " + currentConf + " not found");
            return false; // not using X11 at all
        }
        
        List<String> currentContent;
        try {
            currentContent = reader.read(currentConf);
        }
        catch (Exception e) {
            throw new SysprepException("Failed to read " + currentConf, e);
        }
        
        // already using one of the given drivers
        if (hasAnyDriver(currentContent, drivers)) {
            log.info("No updte: already using one of the working drivers " + drivers);
            return false;
        }

        // With no install copy, deleting xorg.conf is the only fallback, and that still counts as
        // an update.
        if (!fileHelper.exists(installConf)) {
            log.info("File " + installConf + " not found, delete " + currentConf);
            fileHelper.delete(currentConf);
            return true;
        }
        
        try {
            log.info("Copy " + installConf + " to " + currentConf);
            // The install copy replaces xorg.conf wholesale; nothing from the current file is
            // kept.
            List<String> installContent = reader.read(installConf);
            writer.write(currentConf, installContent);
        }
        catch (Exception e) {
            throw new SysprepException("Failed to update " + currentConf, e);
        }
        
        return true;
    }
    
    /**
     * Only trimmed lines starting with "Driver" that split into exactly two fields count. For
     * example, Driver "vesa" yields vesa after unquoting. Lines with a third field, such as a
     * trailing comment, are skipped, and the match is case-sensitive.
     */
    private boolean hasAnyDriver(List<String> content, List<String> drivers) {
        for (String line : content) {
            line = line.trim();
            if (line.startsWith("Driver")) {
                String[] fields = line.split("\\s+");
                if (fields.length != 2)
                    continue;
                String driver = StringQuoter.unquote(fields[1]);
                if (drivers.contains(driver))
                    return true;
            }
        }
        return false;
    }    
}
