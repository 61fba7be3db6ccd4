/*
 * Loads /etc/sysconfig/hwconf under a root, edits NIC entries in memory and saves it: read must
 * come before updateNics, getContent and write. The file is a series of device sections, each
 * starting with a line that is just "-". updateNics walks these sections from the end, finds
 * sections whose "device:" line names a given NIC, and rewrites that section's MAC line and, when
 * a driver is given, its driver and PCI id lines.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;
import com.selretec.uvra.sysprep.api.ServerNicInfoLinux;

import java.util.Collections;
import java.util.List;

public class Hwconf {
    
    private final String fileName;
    /**
     * Null until read; updateNics changes it in place through subList views.
     */
    private List<String> fileContent;
    
    public Hwconf(String root) {
	fileName = root + "/etc/sysconfig/hwconf";
    }
    
    public void read(TextFileReader reader) throws Exception {
        fileContent = reader.read(fileName);
    }
    
    public void write(TextFileWriter writer) throws Exception {
        writer.write(fileName, fileContent);
    }

    public List<String> getContent() {
	return Collections.unmodifiableList(fileContent);
    }

    public boolean updateNics(List<ServerNicInfoLinux> nicsInfo) {
        // A null driver means only MAC lines are rewritten.
        return updateNics(nicsInfo, null);
    }

    /**
     * Update the NICs' MAC addresses and, optionally, their driver settings.
     * @param nicsInfo List of NICs to update.
     * @param driver Driver to set as the target NIC driver.
     *               Null if don't want to change the driver.
     * @return true if content is changed.
     */
    public boolean updateNics(List<ServerNicInfoLinux> nicsInfo, String driver) {
        boolean isChanged = false;
        // Each device's section starts with a "-" line; sections are walked from the end:
        final String DEVICE_SEPARATOR_LINE = "-";
        // Returns false for unread or empty content.
        if (fileContent == null || fileContent.size() < 1)
            return false;

        int deviceEndIndex = fileContent.size();
        List<String> workContent = fileContent;
        do {
            int deviceStartIndex = workContent.lastIndexOf(DEVICE_SEPARATOR_LINE);
            if (deviceStartIndex == -1)
                break;
            List<String>deviceConfig = workContent.subList(deviceStartIndex, deviceEndIndex);
            for (int i = 0; i < nicsInfo.size(); i++) {
                // A section matches only when it holds this exact line, including the single space
                // after the colon.
                String deviceLine = "device: " + nicsInfo.get(i).getDeviceName();
                if (deviceConfig.contains(deviceLine))
                    isChanged |= UpdateNic(deviceConfig, nicsInfo.get(i), driver);
                }
            deviceEndIndex = deviceStartIndex;
            workContent = workContent.subList(0, deviceEndIndex);
        } while (workContent.size() > 0);
        return isChanged;
    }

    /**
     * Starts at index 1 to skip the "-" separator. A null or empty target MAC comments out the
     * hwaddr line instead of setting it. If PciDeviceId.getVmwareNicDeviceId(driver) returns null,
     * the loop stops after the first hwaddr line; otherwise it also rewrites the driver, vendor,
     * device, subvendor, subdevice and PCI type lines.
     */
    private boolean UpdateNic(List<String> deviceConfig, ServerNicInfoLinux nicInfo, String driver) {
        boolean isChanged = false;
        PciDeviceId nicDeviceId = PciDeviceId.getVmwareNicDeviceId(driver);

        for (int i = 1; i < deviceConfig.size(); i++) {
            String line = deviceConfig.get(i);
            if (line.startsWith("network.hwaddr: ")) {
                String mac = nicInfo.getTargetMacAddress();
                if (mac == null || mac.isEmpty())
                    deviceConfig.set(i, "#network.hwaddr: ");
                else
                    deviceConfig.set(i, "network.hwaddr: " + mac);
                isChanged = true;
                if (nicDeviceId == null)
                    break;
            }
            if (nicDeviceId != null) {
                if (line.startsWith("driver: ")) {
                    deviceConfig.set(i, "driver: " + driver);
                    isChanged = true;
                } else if (line.startsWith("vendorId: ")) {
                    deviceConfig.set(i, "vendorId: " + nicDeviceId.getVendorId());
                    isChanged = true;
                } else if (line.startsWith("deviceId: ")) {
                    deviceConfig.set(i, "deviceId: " + nicDeviceId.getDeviceId());
                    isChanged = true;
                } else if (line.startsWith("subVendorId: ")) {
                    deviceConfig.set(i, "subVendorId: " + nicDeviceId.getSubVendorId());
                    isChanged = true;
                } else if (line.startsWith("subDeviceId: ")) {
                    deviceConfig.set(i, "subDeviceId: " + nicDeviceId.getSubDeviceId());
                    isChanged = true;
                } else if (line.startsWith("pciType: ")) {
                    // The PCI type is always set to 1 whenever the id lines are rewritten.
                    deviceConfig.set(i, "pciType: 1");
                    isChanged = true;
                }
                    
            }
        }
        return isChanged;
    }
}
