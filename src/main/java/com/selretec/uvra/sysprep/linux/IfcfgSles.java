/*
 * Moves SLES network configuration in a replica from each NIC's source files to files named after
 * its replica device, applying new addresses, MAC and default gateway along the way. update first
 * merges the DNS servers of all NICs into resolv.conf. Then, for each NIC, it finds the source
 * ifcfg name, rewrites the ifcfg file, and rewrites the ifroute file under that same source name.
 * When the source name differs from the device name, the replica file is written under the device
 * name and the source deleted; if no content changed, the source is simply renamed. Read, write
 * and rename failures surface as SysprepException.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.DefaultFileHelper;
import com.selretec.common.utils.FileHelper;
import com.selretec.common.utils.ResolvConf;
import com.selretec.common.utils.SysprepException;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;
import com.selretec.uvra.sysprep.api.NetworkSettings;
import com.selretec.uvra.sysprep.api.ServerNicInfoLinux;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class IfcfgSles implements InterfaceConfig {

    private static final String CONFIG_DIR = "/etc/sysconfig/network";

    private final String root;
    private final String configFileStem;
    /**
     * Prefix of the per-interface route files; the default gateway is written there rather than
     * into the ifcfg file.
     */
    private final String routeConfigFileStem;
    private final List<ServerNicInfoLinux> nics;
    private Log log;
    private String logPrefix;

    public IfcfgSles(String root, List<ServerNicInfoLinux> nics) {
        this.root = root;
        this.configFileStem = root + CONFIG_DIR + "/ifcfg-";
        this.routeConfigFileStem = root + CONFIG_DIR + "/ifroute-";
        this.nics = nics;
    }

    @Override
    public void update(TextFileReader reader, TextFileWriter writer) {
        // DNS servers are gathered from every NIC and written once, before the per-NIC loop.
        updateResolvConf(reader, writer);

        FileHelper fileHelper = new DefaultFileHelper();
        for (ServerNicInfoLinux nicInfo : nics) {
            logInfo("Update NIC " + nicInfo.getDeviceName() + ", source MAC address: " + nicInfo.getSourceMacAddress());
            // The same source name feeds both updates, so a NIC's ifcfg and ifroute files move
            // together; an empty name means no source ifcfg file was found.
            String sourceConfigName = findSourceConfigName(nicInfo, fileHelper);
            updateNic(sourceConfigName, nicInfo, reader, writer, fileHelper);
            updateDefaultGateway(sourceConfigName, nicInfo, reader, writer, fileHelper);
        }
    }

    void updateNic(String sourceConfigName,
                   ServerNicInfoLinux nicInfo,
                   TextFileReader reader,
                   TextFileWriter writer,
                   FileHelper fileHelper) {
        // SLES files hold the MAC under LLADDR, where the RHEL files use HWADDR.
        final String KEY_HWADDR = "LLADDR";

        IfcfgHelper ifcfgHelper = new IfcfgHelper();
        List<String> content = null;
        boolean isMacUpdated = false;
        // No source config found: start from an empty config
        String sourceConfigFileName = sourceConfigName.isEmpty() ? "" : configFileStem + sourceConfigName;
        logInfo("Source config file name: " + sourceConfigFileName);
        String replicaConfigFileName = configFileStem + nicInfo.getDeviceName();
        if (!sourceConfigFileName.isEmpty()) {
            logInfo("Read " + sourceConfigFileName);
            try {
                content = reader.read(sourceConfigFileName);
            }
            catch (Exception e) {
                throw new SysprepException("Caught exeception while reading " + sourceConfigFileName, e);
            }
        }

        // content stays null when no source file exists; the helper then starts empty and no MAC
        // is set, so only the keys put below reach the file.
        if (content != null) {
            ifcfgHelper.parse(content);
            isMacUpdated = ifcfgHelper.updateMacAddress(KEY_HWADDR, nicInfo.getTargetMacAddress());
            logInfo("MAC address updated: " + isMacUpdated);
        }

        // A rename is needed only when a source file exists under another name, for example
        // ifcfg-eth-id- followed by the source MAC moving to ifcfg-eth0.
        boolean needRename = !sourceConfigFileName.isEmpty() && !sourceConfigFileName.equals(replicaConfigFileName);
        if (nicInfo.getIpv4NetworkSettings() != null || nicInfo.getIpv6NetworkSettings() != null) {
            if (nicInfo.getIpv4NetworkSettings() != null) {
                logInfo("Update IPv4 settings, count: " + nicInfo.getIpv4NetworkSettings().getIpSettings().size());
                ifcfgHelper.putSingleQuoted("STARTMODE", "auto");
                ifcfgHelper.putSingleQuoted("BOOTPROTO", "static");
                logInfo("Remove all existing Ipv4 settings");
                // Old address keys, aliases included, are dropped first so that a replica with
                // fewer addresses than the source keeps no stale entries.
                removeAllIpv4Settings(ifcfgHelper);

                for (int i = 0; i < nicInfo.getIpv4NetworkSettings().getIpSettings().size(); ++i) {
                    NetworkSettings.IpSettings ipSettings = nicInfo.getIpv4NetworkSettings().getIpSettings().get(i);
                    logInfo("Add IPv4 settings " + (i + 1) + ": " + ipSettings);
                    // The gateway is not put here; updateDefaultGateway writes it to the route
                    // file.
                    putIpv4Setting(ifcfgHelper, i, ipSettings);
                }
            }

            if (nicInfo.getIpv6NetworkSettings() != null) {
            }
        }
        else {
            logInfo("Keep original settings");
            // With no new settings and an unchanged MAC the content would be the same, so a plain
            // rename replaces rewrite and delete; with no source at all nothing happens.
            if (!isMacUpdated) {
                if (needRename) {
                    logInfo("Rename " + sourceConfigFileName + " to " + replicaConfigFileName);
                    if (!fileHelper.rename(sourceConfigFileName, replicaConfigFileName)) {
                        throw new SysprepException("Failed to rename " + sourceConfigFileName + " to " + replicaConfigFileName);
                    }
                }

                return;
            }
        }

        List<String> newContent =ifcfgHelper.build();
        logInfo("Write " + replicaConfigFileName);

        try {
            writer.write(replicaConfigFileName, newContent);
        }
        catch (Exception e) {
            throw new SysprepException("Caught exeception while writing " + replicaConfigFileName, e);
        }

        // The source is deleted only after the replica file was written, so a failed write leaves
        // the source in place.
        if (needRename) {
            logInfo("Delete " + sourceConfigFileName);
            fileHelper.delete(sourceConfigFileName);
        }
    }

    /**
     * Mirrors updateNic for the ifroute file: the source route file is used only if it exists, and
     * a missing gateway means keep or rename instead of rewrite.
     */
    void updateDefaultGateway(
            String sourceConfigName,
            ServerNicInfoLinux nicInfo,
            TextFileReader reader,
            TextFileWriter writer,
            FileHelper fileHelper
    ) {
        List<String> content = null;
        List<String> newContent = null;
        String sourceConfigFileName = routeConfigFileStem + sourceConfigName;
        if (!fileHelper.exists(sourceConfigFileName)) {
            sourceConfigFileName = "";
        }

        logInfo("Source interface route config file name: " + sourceConfigFileName);
        String replicaConfigFileName = routeConfigFileStem + nicInfo.getDeviceName();
        if (!sourceConfigFileName.isEmpty()) {
            logInfo("Read " + sourceConfigFileName);
            try {
                content = reader.read(sourceConfigFileName);
            }
            catch (Exception e) {
                throw new SysprepException("Caught exeception while reading " + sourceConfigFileName, e);
            }
        }

        boolean needRename = !sourceConfigFileName.isEmpty() && !sourceConfigFileName.equals(replicaConfigFileName);
        if (nicInfo.getIpv4NetworkSettings() != null) {
            String defaultGateway = null;
            // Only the gateway of the first IPv4 address becomes the default route; gateways of
            // alias addresses are ignored.
            if (nicInfo.getIpv4NetworkSettings().getIpSettings().size() > 0) {
                NetworkSettings.IpSettings ipSettings = nicInfo.getIpv4NetworkSettings().getIpSettings().get(0);
                defaultGateway = ipSettings.getGateway();
            }
            // A null or empty gateway leaves newContent null, which leads to the keep-or-rename
            // path below.
            if (defaultGateway != null && !defaultGateway.isEmpty()) {
                logInfo("Update IPv4 default gateway to : " + defaultGateway);
                newContent = updateDefaultGateway(content, defaultGateway);
            }
        }

        if (nicInfo.getIpv6NetworkSettings() != null) {
        }

        if (newContent == null) {
            logInfo("Keep original settings");
            if (needRename) {
                logInfo("Rename " + sourceConfigFileName + " to " + replicaConfigFileName);
                if (!fileHelper.rename(sourceConfigFileName, replicaConfigFileName)) {
                    throw new SysprepException("Failed to rename " + sourceConfigFileName + " to " + replicaConfigFileName);
                }
            }

            return;
        }

        logInfo("Write " + replicaConfigFileName);
        try {
            writer.write(replicaConfigFileName, newContent);
        }
        catch (Exception e) {
            throw new SysprepException("Caught exeception while writing " + replicaConfigFileName, e);
        }

        if (needRename) {
            logInfo("Delete " + sourceConfigFileName);
            fileHelper.delete(sourceConfigFileName);
        }
    }

    private List<String> updateDefaultGateway(List<String> content, String defaultGateway) {
        final String DEST_DEFAULT = "default";

        List<String> result = new ArrayList<>();
        String line = DEST_DEFAULT + " " + defaultGateway + " - -";
        result.add(line);
        // With no existing routes the result is just the default line.
        if (content == null || content.size() == 0) {
            return result;
        }

        for (String s : content) {
            if (!s.startsWith(DEST_DEFAULT)) {
                result.add(s);
            }
        }

        return result;
    }

    /**
     * Matches by prefix, so numbered variants such as IPADDR_0 or LABEL_1 are dropped from the map
     * along with the base keys; removing through the key-set iterator avoids a
     * ConcurrentModificationException during the scan.
     */
    private void removeAllIpv4Settings(IfcfgHelper ifcfgHelper) {
        Map<String, String> itemMap = ifcfgHelper.getMap();

        Iterator<String> iterator = itemMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith("IPADDR") ||
                key.startsWith("NETMASK") ||
                key.startsWith("PREFIXLEN") ||
                key.startsWith("LABEL") ||
                key.startsWith("BROADCAST")) {

                iterator.remove();
            }
        }
    }

    /**
     * Index 0 gives the primary keys IPADDR and NETMASK; an index i above 0 uses the suffix _(i-1)
     * and adds a LABEL, so index 2 writes IPADDR_1, NETMASK_1 and LABEL_1 with the value 1.
     */
    private void putIpv4Setting(IfcfgHelper ifcfgHelper, int i, NetworkSettings.IpSettings ipSettings) {
        boolean isAlias = i > 0;
        String suffix = "";
        if (isAlias) {
            suffix = "_" + (i - 1);
        }

        ifcfgHelper.putSingleQuoted("IPADDR" + suffix, ipSettings.getAddress());
        ifcfgHelper.putSingleQuoted("NETMASK" + suffix, ipSettings.getNetmask());
        if (isAlias) {
            ifcfgHelper.putSingleQuoted("LABEL" + suffix, suffix.substring(1));
        }
    }

    /**
     * Returns a name to append to the ifcfg- prefix, preferring the eth-id- plus source MAC form
     * over the device name, or an empty string when neither file exists.
     */
    String findSourceConfigName(ServerNicInfoLinux nicInfo, FileHelper fileHelper) {
        String[] configNames = new String[2];
        configNames[0] = "eth-id-" + nicInfo.getSourceMacAddress();
        configNames[1] = nicInfo.getDeviceName();

        for (String configName : configNames) {
            String configFileName = configFileStem + configName;
            if (fileHelper.exists(configFileName)) {
                return configName;
            }
        }

        return "";
    }

    private void updateResolvConf(TextFileReader reader, TextFileWriter writer) {
        List<String> dnsServers = new ArrayList<String>();

        // Servers are appended in NIC order without removing duplicates; a NIC without IPv4
        // settings or without a DNS list adds none.
        for (ServerNicInfoLinux nicInfo : nics) {
            if (nicInfo.getIpv4NetworkSettings() != null && nicInfo.getIpv4NetworkSettings().getDnsServers() != null) {
                dnsServers.addAll(nicInfo.getIpv4NetworkSettings().getDnsServers());
            }
        }

        // With no servers at all, resolv.conf is left untouched.
        if (dnsServers.isEmpty()) {
            return;
        }

        logInfo("Update resolv.conf");

        ResolvConf resolvConf = new ResolvConf(root);
        resolvConf.update(dnsServers, reader, writer);
    }

    @Override
    public void setLog(Log log, String prefix) {
        this.log = log;
        this.logPrefix = prefix == null ? "" :  prefix;
    }

    private void logInfo(String message) {
        if (log != null && log.isInfoEnabled()) {
            log.info(logPrefix + message);
        }
    }
}
