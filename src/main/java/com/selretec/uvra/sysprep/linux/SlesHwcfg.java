/*
 * Manages the SUSE hwcfg file for one configuration name and makes sure it loads a given NIC
 * module. formatPciSlotCfgName builds the configuration name for a PCI slot. read loads the lines,
 * updateNic may replace them, and write stores them.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * /etc/sysconfig/hardware/hwcfg-{cfgName} file manager in SUSE distributions.
 * 
 */
public class SlesHwcfg {
    private final String  fileName;
    private List<String> fileContent;

    public SlesHwcfg(String root, String cfgName) {
        this.fileName = root + "/etc/sysconfig/hardware/hwcfg-" + cfgName;
        this.fileContent = new ArrayList<String>();
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * 
     * @param bus PCI bus number, 0..255
     * @param slot PCI slot number, 0..255
     * @return configuration name for the PCI slot
     */
    public static String formatPciSlotCfgName(int bus, int slot) {
        // //////////////////////////////////////////////////////////////
        // Example: bus 2, slot 1 -> "bus-pci-0000:02:01.0"
        // //////////////////////////////////////////////////////////////
        if (bus < 0 || bus > 255) {
            throw new IllegalArgumentException("bus: " + bus);
        }
        if (slot < 0 || slot > 255) {
            throw new IllegalArgumentException("slot: " + slot);
        }
        // Bus and slot are printed as two lowercase hex digits, with function 0. For example, bus
        // 16 and slot 31 give "bus-pci-0000:10:1f.0".
        return String.format("bus-pci-0000:%02x:%02x.0", bus, slot);
    }

    public void read(TextFileReader reader) throws Exception {
        this.fileContent = reader.read(this.fileName);
    }

    public void write(TextFileWriter writer) throws Exception {
        writer.write(this.fileName, this.fileContent);
    }

    public List<String> getContent() {
        return Collections.unmodifiableList(this.fileContent);
    }

    public boolean updateNic(String nicModule) {
        String moduleLine = formatModuleLine(nicModule);
        // Only the exact line MODULE='name' counts, so other quoting or extra spaces lead to a
        // rewrite.
        if (this.fileContent.contains(moduleLine)) {
            return false;
        }
        // The whole file is replaced, so any other settings it had are dropped.
        this.fileContent = composeHwcfg(nicModule);
        return true;
    }

    private static String formatModuleLine(String nicModule) {
        return "MODULE='" + nicModule + "'";
    }

    public static List<String> composeHwcfg(String nicModule) {
        List<String> content = new ArrayList<String>();
        content.add(formatModuleLine(nicModule));
        content.add("MODULE_OPTIONS=''");
        content.add("STARTMODE='auto'");
        return content;
    }
}
