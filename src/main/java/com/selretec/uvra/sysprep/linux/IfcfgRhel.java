/*
 * Rewrites RHEL-style ifcfg files under a replica root for each NIC in the list given at
 * construction. For a NIC with neither IPv4 nor IPv6 settings, only the HWADDR entry of its
 * existing file is changed, and the file is written back only when that entry changed. For a NIC
 * with IPv4 settings, every address gets its own file: the first is the primary interface and the
 * rest are numbered aliases. Each file is built by parsing any existing content into an
 * IfcfgHelper, putting keys into it and rebuilding the lines. Read and write failures other than a
 * missing file become SysprepException.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.SysprepException;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;
import com.selretec.uvra.sysprep.api.NetworkSettings;
import com.selretec.uvra.sysprep.api.ServerNicInfoLinux;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;

public class IfcfgRhel implements InterfaceConfig {

    private static final String CONFIG_DIR = "/etc/sysconfig/network-scripts";

    /**
     * Path prefix to which a device name, plus an alias suffix for extra addresses, is appended;
     * with root /mnt/r and device eth0 it gives /mnt/r/etc/sysconfig/network-scripts/ifcfg-eth0.
     */
    private final String configFileStem;
    private final List<ServerNicInfoLinux> nics;
    /**
     * Both stay null until setLog is called, and until then logInfo writes nothing.
     */
    private Log log;
    private String logPrefix;

    public IfcfgRhel(String root, List<ServerNicInfoLinux> nics) {
        this.configFileStem = root + CONFIG_DIR + "/ifcfg-";
        this.nics = nics;
    }

    @Override
    public void update(TextFileReader reader, TextFileWriter writer) {
        for (ServerNicInfoLinux nicInfo : nics) {
            logInfo("Update NIC " + nicInfo.getDeviceName() + ", source MAC address: " + nicInfo.getSourceMacAddress());
            updateNic(nicInfo, reader, writer);
        }
    }

    private void updateNic(ServerNicInfoLinux nicInfo,
                           TextFileReader reader,
                           TextFileWriter writer) {
        final String KEY_HWADDR = "HWADDR";

        String targetMacAddress = nicInfo.getTargetMacAddress();
        // Only when both setting objects are null is the existing file kept, apart from its MAC
        // address.
        if (nicInfo.getIpv4NetworkSettings() == null && nicInfo.getIpv6NetworkSettings() == null) {
            logInfo("Keep original settings");

            String configFileName = configFileStem + nicInfo.getDeviceName();
            IfcfgHelper ifcfgHelper = new IfcfgHelper();
            try {
                logInfo("Read " + configFileName);
                List<String> content = reader.read(configFileName);
                ifcfgHelper.parse(content);
            }
            catch (FileNotFoundException e) {
                logInfo("File not found: " + configFileName);
                // Without an existing file there is nothing to keep, so this NIC is skipped rather
                // than given a new file.
                return;
            }
            catch (Exception e) {
                throw new SysprepException("Caught exeception while reading " + configFileName, e);
            }

            boolean isMacUpdated = ifcfgHelper.updateMacAddress(KEY_HWADDR, nicInfo.getTargetMacAddress());
            logInfo("MAC address updated: " + isMacUpdated);
            // The file is written only when updateMacAddress reports a change; otherwise it stays
            // as read.
            if (isMacUpdated) {
                List<String> newContent =ifcfgHelper.build();
                logInfo("Write " + configFileName);

                try {
                    writer.write(configFileName, newContent);
                }
                catch (Exception e) {
                    throw new SysprepException("Caught exeception while writing " + configFileName, e);
                }
            }
        }
        else {
            if (nicInfo.getIpv4NetworkSettings() != null) {
                logInfo("Update IPv4 settings, count: " + nicInfo.getIpv4NetworkSettings().getIpSettings().size());
                // Index 0 is the primary interface and each later index is an alias numbered from
                // zero; with three addresses on eth0 the files are ifcfg-eth0, ifcfg-eth0:0 and
                // ifcfg-eth0:1, with DEVICE set to eth0, eth0:0 and eth0:1.
                for (int i = 0; i < nicInfo.getIpv4NetworkSettings().getIpSettings().size(); ++i) {
                    String configFileName = configFileStem + nicInfo.getDeviceName();
                    String device = nicInfo.getDeviceName();
                    boolean isAlias = i > 0;
                    if (isAlias) {
                        String alias = ":" + (i - 1);
                        configFileName += alias;
                        device += alias;
                    }

                    IfcfgHelper ifcfgHelper = new IfcfgHelper();
                    // A missing file leaves this list empty, so a new file is built from the keys
                    // put below instead of the step failing.
                    List<String> content = Collections.emptyList();
                    logInfo("Read " + configFileName);
                    try {
                        content = reader.read(configFileName);
                    }
                    catch (FileNotFoundException e) {
                    }
                    catch (Exception e) {
                        throw new SysprepException("Caught exeception while reading " + configFileName, e);
                    }

                    ifcfgHelper.parse(content);
                    ifcfgHelper.putPreserveQuotationMark("DEVICE", device);

                    // ONBOOT, BOOTPROTO and the DNS entries go only into the primary file; alias
                    // files get just the device, MAC and address keys.
                    if (!isAlias) {
                        ifcfgHelper.putPreserveQuotationMark("ONBOOT", "yes");
                        ifcfgHelper.putPreserveQuotationMark("BOOTPROTO", "none");

                        int dnsCount = 0;
                        if (nicInfo.getIpv4NetworkSettings().getDnsServers() != null) {
                            dnsCount = nicInfo.getIpv4NetworkSettings().getDnsServers().size();
                            // At most the first two DNS servers are written, as DNS1 and DNS2;
                            // with three servers the third is dropped.
                            if (dnsCount > 2) {
                                dnsCount = 2;
                            }
                        }

                        for (int j = 0; j < dnsCount; ++j) {
                            String dnsServer = nicInfo.getIpv4NetworkSettings().getDnsServers().get(j);
                            logInfo("Update DNS" + (j + 1) + ": " + dnsServer);
                            ifcfgHelper.putPreserveQuotationMark("DNS" + (j + 1), dnsServer);
                        }
                    }

                    // The target MAC goes into every file, alias files included, and the return
                    // value is not needed because these files are always rewritten.
                    ifcfgHelper.updateMacAddress(KEY_HWADDR, targetMacAddress);

                    NetworkSettings.IpSettings ipSettings = nicInfo.getIpv4NetworkSettings().getIpSettings().get(i);
                    logInfo("Update IPv4 settings " + (i + 1) + ": " + ipSettings);
                    // Each file takes its address, netmask and gateway from the setting at its own
                    // index.
                    ifcfgHelper.putPreserveQuotationMark("IPADDR", ipSettings.getAddress());
                    ifcfgHelper.putPreserveQuotationMark("NETMASK", ipSettings.getNetmask());
                    ifcfgHelper.putPreserveQuotationMark("GATEWAY", ipSettings.getGateway());

                    List<String> newContent =ifcfgHelper.build();
                    logInfo("Write " + configFileName);

                    try {
                        writer.write(configFileName, newContent);
                    }
                    catch (Exception e) {
                        throw new SysprepException("Caught exeception while writing " + configFileName, e);
                    }
                }
            }

            if (nicInfo.getIpv6NetworkSettings() != null) {
            }
        }
    }

    @Override
    public void setLog(Log log, String prefix) {
        this.log = log;
        // A null prefix becomes empty so that logged messages never start with the text null.
        this.logPrefix = prefix == null ? "" :  prefix;
    }

    private void logInfo(String message) {
        if (log != null && log.isInfoEnabled()) {
            log.info(logPrefix + message);
        }
    }
}
