/*
 * Rewrites the Debian-style interfaces file under the given root so that each listed NIC gets its
 * IPv4 addresses and MAC binding. The update method first writes DNS servers to resolv.conf when
 * resolvconf is not installed, then reads the file and splits it into stanzas. It changes or
 * appends inet iface stanzas per NIC, comments out mapping stanzas, rebuilds the lines and writes
 * them back. The stanza list is the shared state, so parsing must come before any NIC lookup, and
 * building must come after every change. When resolvconf is installed, DNS servers go into the
 * iface stanzas as dns-nameservers options instead.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.ResolvConf;
import com.selretec.common.utils.SysprepException;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;
import com.selretec.uvra.sysprep.api.NetworkSettings;
import com.selretec.uvra.sysprep.api.ServerNicInfoLinux;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * /etc/network/interfaces updater. Updates IPv4 settings for each NIC.
 *
 */
public class NetworkInterfaces implements InterfaceConfig {
    private final String fileName;
    private final String root;

    /**
     * Holds the lines as read; build replaces it with the regenerated lines just before the write.
     */
    private List<String> content;

    /**
     * Stanzas in file order; stanzas created for NICs that had none are appended, so they are
     * written after every existing stanza.
     */
    private List<Stanza> stanzas;

    private final List<ServerNicInfoLinux> nics;

    private Log log;
    private String logPrefix;

    public NetworkInterfaces(String root, List<ServerNicInfoLinux> nics) {
        this.content = new ArrayList<String>();
        this.stanzas = new ArrayList<Stanza>();
        this.fileName = root + "/etc/network/interfaces";
        this.nics = nics;
        this.root = root;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selretec.uvra.sysprep.linux.InterfaceConfig#update(com.selretec.common.utils.TextFileReader,
     * com.selretec.common.utils.TextFileWriter)
     */
    @Override
    public void update(TextFileReader reader, TextFileWriter writer) {
        // The same flag later decides whether updateNic puts DNS servers into the stanzas, so each
        // NIC's servers end up in only one of the two files.
        boolean isResolvconfInstalled = ResolvConf.isResolvconfInstalled(root);
        if (!isResolvconfInstalled)
            updateResolvConf(reader, writer);
        updateInterfaces(reader, writer, isResolvconfInstalled);
    }

    public String getFileName() {
        return this.fileName;
    }

    /* package */void updateInterfaces(TextFileReader reader, TextFileWriter writer, boolean isResolvconfInstalled) {
        logInfo("Read " + this.fileName);
        try {
            this.content = reader.read(fileName);
        } catch (Exception e) {
            throw new SysprepException("Caught exeception while reading file " + this.fileName, e);
        }
        // Must run before the NIC updates, which look up existing stanzas.
        parse();

        // NICs are handled in list order, and each one may append stanzas that later NICs' lookups
        // will then see.
        for (ServerNicInfoLinux nicInfo : this.nics) {
            logInfo("Update NIC " + nicInfo.getDeviceName() + ", source MAC address: " + nicInfo.getSourceMacAddress());
            updateNic(nicInfo, isResolvconfInstalled);
        }
        // This runs before build so that the '#' prefixes are part of the lines that get written.
        commentOutMappingStanzas();
        build();

        logInfo("Write " + fileName);
        try {
            writer.write(fileName, content);
        } catch (Exception e) {
            throw new SysprepException("Caught exeception while writing file " + fileName, e);
        }
    }

    private void commentOutMappingStanzas() {
        for (Stanza stanza : this.stanzas) {
            if (stanza instanceof MappingStanza) {
                logInfo("Comment out mapping stanza");
                stanza.commentOut();
            }
        }
    }

    /**
     * There are three cases. With neither IPv4 nor IPv6 settings, only the hwaddress of an
     * existing inet stanza is updated. With IPv4 settings, one stanza per address is set to
     * static. With only IPv6 settings, nothing is changed.
     */
    private void updateNic(ServerNicInfoLinux nicInfo, boolean isResolvconfInstalled) {
        String targetMacAddress = nicInfo.getTargetMacAddress();
        if (nicInfo.getIpv4NetworkSettings() == null && nicInfo.getIpv6NetworkSettings() == null) {
            logInfo("Keep original settings");
            String deviceName = nicInfo.getDeviceName();
            LogicalInterface logicalInterface = findLogicalInterfaceIpv4(deviceName);
            if (logicalInterface == null) {
                return;
            }
            logicalInterface.updateMacAddress(targetMacAddress);
        } else if (nicInfo.getIpv4NetworkSettings() != null) {
            logInfo("Update IPv4 settings, count: " + nicInfo.getIpv4NetworkSettings().getIpSettings().size());
            for (int i = 0; i < nicInfo.getIpv4NetworkSettings().getIpSettings().size(); i++) {
                String deviceName = nicInfo.getDeviceName();
                // The first address uses the plain device name and later ones use aliases numbered
                // from zero; for example, eth0 with three addresses gives eth0, eth0:0 and eth0:1.
                boolean isAlias = i > 0;
                if (isAlias) {
                    String alias = ":" + (i - 1);
                    deviceName += alias;
                }
                // A newly created stanza has no hwaddress option, so the updateMacAddress call
                // below leaves it without one.
                LogicalInterface logicalInterface = findLogicalInterfaceIpv4(deviceName);
                if (logicalInterface == null) {
                    logicalInterface = new LogicalInterface(deviceName, "inet", "static");
                    this.stanzas.add(logicalInterface);
                } else {
                    logicalInterface.setMethod("static");
                }
                logicalInterface.updateMacAddress(targetMacAddress);
                NetworkSettings.IpSettings ipSettings = nicInfo.getIpv4NetworkSettings()
                        .getIpSettings().get(i);
                logInfo("Update IPv4 settings " + (i + 1) + ": " + ipSettings);
                logicalInterface.putIpSettings(ipSettings);

                // Because this sits inside the loop, every alias stanza gets the same
                // dns-nameservers value as the base device.
                if (isResolvconfInstalled) {
                    logInfo("Update DNS: " + nicInfo.getIpv4NetworkSettings().getDnsServers());
                    logicalInterface.putDnsServers(nicInfo.getIpv4NetworkSettings().getDnsServers());
                }
            }
        }
    }

    /**
     * Returns the first iface stanza with this exact name and the inet family, so an inet6 stanza
     * of the same name is skipped.
     */
    private LogicalInterface findLogicalInterfaceIpv4(String deviceName) {
        for (Stanza stanza : this.stanzas) {
            if (!(stanza instanceof LogicalInterface)) {
                continue;
            }
            LogicalInterface logicalInterface = (LogicalInterface)stanza;
            if (logicalInterface.getName().equals(deviceName)) {
                if (logicalInterface.isIpv4()) {
                    return logicalInterface;
                }
            }
        }
        return null;
    }

    /**
     * Plain stanzas have no-op build methods and keep their original lines, while LogicalInterface
     * regenerates its own. A blank line follows each stanza.
     */
    private void build() {
        this.content = new ArrayList<String>();
        for (Stanza stanza : this.stanzas) {
            stanza.build();
            this.content.addAll(stanza.getContent());
            this.content.add("");
        }
    }

    /**
     * Splits content into stanzas at each line that starts with a keyword in column zero. A stanza
     * runs to the next such line, so comments and blank lines between stanzas belong to the one
     * before. Lines before the first keyword line, such as a source directive, are kept as they
     * are in a stanza of their own.
     */
    private void parse() {
        int to = this.content.size();
        int from = Stanza.findNext(this.content, 0);
        if (from > 0) {
            // The list of lines before the first keyword becomes an anonymous base stanza, whose
            // parse and build do nothing, so it is written back unchanged. All stanzas hold
            // subList views of the list that was read, which is why build assigns a new list
            // instead of clearing this one.
            this.stanzas.add(new Stanza(this.content.subList(0, from)) {
            });
        }
        if (from == to) {
            return;
        }
        int next;
        while ((next = Stanza.findNext(this.content, from + 1)) <= to) {
            Stanza stanza = Stanza.createStanza(this.content, from, next);
            stanza.parse();
            this.stanzas.add(stanza);
            from = next;
        }
    }

    /* package */void updateResolvConf(TextFileReader reader, TextFileWriter writer) {
        // DNS servers from every NIC with IPv4 settings are concatenated in NIC order, duplicates
        // included. If there are none, resolv.conf is left untouched.
        List<String> dnsServers = new ArrayList<String>();
        for (ServerNicInfoLinux nicInfo : this.nics) {
            if (nicInfo.getIpv4NetworkSettings() != null)
                dnsServers.addAll(nicInfo.getIpv4NetworkSettings().getDnsServers());
        }
        if (dnsServers.isEmpty())
            return;
        logInfo("Update resolv.conf");
        ResolvConf resolvConf = new ResolvConf(this.root);
        resolvConf.update(dnsServers, reader, writer);
    }

    /**
     * Base stanza holding raw lines. Subclasses that don't override parse and build are written
     * out exactly as they were read.
     */
    private static abstract class Stanza {
        private static final char COMMENT_CHAR = '#';

        /**
         * findNext compares each line's start against these keyword strings, and createStanza maps
         * the first token back to a constant.
         */
        public static enum Type {
            AUTO("auto"),
            IFACE("iface"),
            MAPPING("mapping"),
            ALLOW("allow");

            String name;

            Type(String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                return this.name;
            }

            /**
             * Needs an exact keyword match. Any other first token, such as "source", throws
             * IllegalArgumentException and aborts parsing.
             */
            public static Type fromString(String name) {
                return enumFromString(Type.class, name);
            }
        }

        List<String> content;

        public Stanza(List<String> content) {
            this.content = content;
        }

        public List<String> getContent() {
            return Collections.unmodifiableList(this.content);
        }

        public void parse() {
        }

        public void build() {
        }

        /**
         * Every line is prefixed, so a line that was already a comment becomes "##...". The set
         * calls write through to the list read from the file.
         */
        public void commentOut() {
            for (int i = 0; i < this.content.size(); i++) {
                this.content.set(i, COMMENT_CHAR + this.content.get(i));
            }
        }

        /**
         * The line must be non-empty, because charAt(0) throws on an empty string.
         * LogicalInterface.parse checks for empty lines before calling this.
         */
        public static boolean isComment(String line) {
            return line.charAt(0) == '#';
        }

        /**
         * Matches keywords only at column zero, so indented option lines never start a stanza.
         * When nothing matches, the loop's end index is returned, which is the list size, or
         * fromIndex if that is already past the end.
         */
        public static int findNext(List<String> content, int fromIndex) {
            int i;
            for (i = fromIndex; i < content.size(); i++) {
                String line = content.get(i);
                for (Type t : Type.values()) {
                    if (line.startsWith(t.toString())) {
                        return i;
                    }
                }
            }
            return i;
        }

        public static Stanza createStanza(List<String> lines, int fromIndex, int toIndex) {
            Stanza stanza = null;
            // The first whitespace-separated token of the head line, for example "allow-hotplug"
            // from "allow-hotplug eth0", which is then folded to "allow".
            String keyword = parseHeadLine(lines.get(fromIndex))[0];
            // allow-hotplug, allow-auto etc. are all allow stanzas
            if (keyword.startsWith(Type.ALLOW + "-")) {
                keyword = Type.ALLOW.toString();
            }
            Type type = Type.fromString(keyword);
            switch (type) {
            case AUTO:
                // "auto" stanzas are not parsed and keep their lines verbatim.
                stanza = new PhysicalInterface(lines.subList(fromIndex, toIndex));
                break;
            case IFACE:
                stanza = new LogicalInterface(lines.subList(fromIndex, toIndex));
                break;
            case MAPPING:
                stanza = new MappingStanza(lines.subList(fromIndex, toIndex));
                break;
            case ALLOW:
                stanza = new AllowStanza(lines.subList(fromIndex, toIndex));
                break;
            default:
                throw new IllegalArgumentException("type");
            }
            return stanza;
        }

        /**
         * For example, "iface eth0 inet static" gives ["iface", "eth0", "inet", "static"].
         */
        public static String[] parseHeadLine(String line) {
            return line.trim().split("\\s+");
        }

        /**
         * The limit of 2 keeps the rest of the line as one value, so "hwaddress ether
         * 00:11:22:33:44:55" gives ["hwaddress", "ether 00:11:22:33:44:55"].
         */
        public static String[] parseOptionLine(String line) {
            return line.trim().split("\\s+", 2);
        }

        public static <T extends Enum<T>> T enumFromString(Class<T> c, String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("name");
            }
            for (T t : c.getEnumConstants()) {
                if (name.equals(t.toString())) {
                    return t;
                }
            }
            throw new IllegalArgumentException("c or name");
        }
    }

    /**
     * Exists only as a type marker that commentOutMappingStanzas looks for.
     */
    private static class MappingStanza extends Stanza {
        public MappingStanza(List<String> content) {
            super(content);
        }
    }

    private static class AllowStanza extends Stanza {
        public AllowStanza(List<String> content) {
            super(content);
        }
    }

    private static class PhysicalInterface extends Stanza {
        public PhysicalInterface(List<String> content) {
            super(content);
        }
    }

    /**
     * An iface stanza whose options are parsed into a map and written out again by build. Comment
     * and blank lines inside the stanza are not carried over into the rebuilt lines.
     */
    private static class LogicalInterface extends Stanza {
        private final String name;
        private final String addressFamily;
        private String method;

        private static final String KEY_HWADDR = "hwaddress";
        private static final List<String> COMMAND_KEYS = Arrays.asList("pre-up", "up", "post-up", "down", "pre-down",
                                                                       "post-down");

        /**
         * Lines whose key is one of the COMMAND_KEYS are kept whole and in order, because such
         * keys may repeat. The other options go into an insertion-ordered map, so a repeated key
         * keeps only its last value, in the position where it first appeared.
         */
        private List<String> commandOptions = new ArrayList<String>();
        private Map<String, String> options = new LinkedHashMap<String, String>();

        public String getName() {
            return name;
        }

        public void setMethod(String method) {
            if (method == null || method.isEmpty()) {
                throw new IllegalArgumentException("method");
            }
            this.method = method;
        }

        /**
         * Null or blank values are ignored, so an IpSettings without a gateway leaves any existing
         * gateway option in place.
         */
        public void putOption(String key, String value) {
            if (value == null)
                return;
            value = value.trim();
            if (value.isEmpty())
                return;
            this.options.put(key, value);
        }

        public void putIpSettings(NetworkSettings.IpSettings ipSettings) {
            putOption("address", ipSettings.getAddress());
            putOption("netmask", ipSettings.getNetmask());
            putOption("gateway", ipSettings.getGateway());
        }

        /**
         * Servers are joined with trailing spaces, and putOption trims the result; for example,
         * [a, b] gives "a b". An empty list gives "", which is ignored.
         */
        public void putDnsServers(List<String> dnsServers) {
            String value = "";
            for (String s : dnsServers) {
                value += s + " ";
            }
            putOption("dns-nameservers", value);
        }

        // /////////////////////////////////////////////////
        // Example iface stanza
        // auto eth0
        // iface eth0 inet static
        // address 192.168.1.1
        // netmask 255.255.255.0
        // broadcast 192.168.1.255
        // hwaddress ether 00:11:22:33:44:55
        // /////////////////////////////////////////////////
        boolean updateMacAddress(String newMacAddress) {
            // Acts only on stanzas that already carry hwaddress. A null or empty MAC removes the
            // option, and any other value is stored as "ether <mac>". The return value tells
            // whether the option was present.
            if (!this.options.containsKey(KEY_HWADDR))
                return false;
            if (newMacAddress == null || newMacAddress.isEmpty())
                this.options.remove(KEY_HWADDR);
            else
                this.options.put(KEY_HWADDR, "ether " + newMacAddress);
            return true;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (String s : this.content)
                sb.append(s + "\n");
            return sb.toString();
        }

        public LogicalInterface(List<String> content) {
            super(content);
            // The head line must have at least four tokens; "iface eth0 inet" with no method
            // throws IllegalArgumentException.
            final String[] fields = parseHeadLine(content.get(0));
            if (fields.length < 4) {
                throw new IllegalArgumentException("content");
            }
            this.name = fields[1];
            this.addressFamily = fields[2];
            this.method = fields[3];
        }

        /**
         * Starts with no lines; build fills them in from the fields and options.
         */
        public LogicalInterface(String name, String addressFamily, String method) {
            super(new ArrayList<String>());
            this.name = name;
            this.addressFamily = addressFamily;
            this.method = method;
        }

        public boolean isIpv4() {
            return addressFamily.equals("inet");
        }

        @Override
        public void parse() {
            // Starts at index 1 to skip the head line. Lines with only one token have no value and
            // are dropped.
            for (int i = 1; i < this.content.size(); i++) {
                final String line = this.content.get(i);
                if (line.isEmpty() || isComment(line))
                    continue;
                final String[] pair = parseOptionLine(line);
                if (pair.length < 2) {
                    continue;
                }
                if (isCommandKey(pair[0])) {
                    this.commandOptions.add(line);
                } else {
                    putOption(pair[0], pair[1]);
                }
            }
        }

        @Override
        public void build() {
            // The rebuilt stanza is the head line, then the command lines as they were read, then
            // each option as a tab-indented "key value" line.
            this.content = new ArrayList<String>();
            this.content.add(formatIfaceLine());
            this.content.addAll(this.commandOptions);
            for (Map.Entry<String, String> entry : this.options.entrySet()) {
                this.content.add(formatOptionLine(entry.getKey(), entry.getValue()));
            }
        }

        private String formatIfaceLine() {
            return "iface " + this.name + " " + this.addressFamily + " " + this.method;
        }

        private static String formatOptionLine(String key, String value) {
            return "\t" + key + " " + value;
        }

        private static boolean isCommandKey(String key) {
            return COMMAND_KEYS.contains(key);
        }
    }

    @Override
    public void setLog(Log log, String pathFromServerRootDirectory) {
        // A null path gives an empty prefix, so messages are logged without one.
        this.log = log;
        this.logPrefix = (pathFromServerRootDirectory == null ? "" : pathFromServerRootDirectory);
    }

    /**
     * Does nothing until setLog has supplied a log, or when info logging is off.
     */
    private void logInfo(String message) {
        if (this.log == null || !this.log.isInfoEnabled())
            return;
        this.log.info(this.logPrefix + message);
    }

}
