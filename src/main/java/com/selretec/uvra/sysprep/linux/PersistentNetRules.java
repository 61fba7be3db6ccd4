/*
 * Rewrites the MAC address in udev net rule lines whose assigned interface name matches a NIC's
 * device name. updateFile reads, updates and writes the file in one call, writing only when
 * something changed. Alternatively, read, update and write can be called separately with supplied
 * readers and writers. fileContent is shared between these methods, so read or updateFile must
 * have run before update or getContent.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.BufferedTextFileReader;
import com.selretec.common.utils.BufferedTextFileWriter;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;
import com.selretec.uvra.sysprep.api.ServerNicInfoLinux;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages the udev persistent net rules file which binds an interface name to its MAC address.
 *
 */
public class PersistentNetRules
{
    private final String  fileName;
    private List<String> fileContent;
    private final boolean isSles10;

    /**
     *
     * @param root root directory
     * @param rulesDir rules directory
     */
    public PersistentNetRules(String root, String rulesDir) {
        this(root, rulesDir, false);
    }

    /**
     *
     * @param root root directory
     * @param rulesDir rules directory
     * @param isSles10 use the SLES 10 rules file and format
     */
    public PersistentNetRules(String root, String rulesDir, boolean isSles10) {
        String rulesFile;
        if (isSles10)
            rulesFile = "30-net_persistent_names.rules";
        else
            rulesFile = "70-persistent-net.rules";
        // For example, root "/mnt" and rulesDir "/etc/udev/rules.d" give
        // "/mnt/etc/udev/rules.d/70-persistent-net.rules".
        this.fileName = root + rulesDir + "/" + rulesFile;
        this.isSles10 = isSles10;
    }

    /**
     * Update file.
     *
     * @param nicsInfo network interface descriptions
     * @throws Exception exception on updating file
     */
    public void updateFile(List<ServerNicInfoLinux> nicsInfo) throws Exception {
        fileContent = new BufferedTextFileReader().read(fileName);
        if (update(nicsInfo)) {
            new BufferedTextFileWriter().write(fileName, fileContent);
        }
    }

    public void read(TextFileReader reader) throws Exception {
        fileContent = reader.read(fileName);
    }

    public void write(TextFileWriter writer) throws Exception {
        writer.write(fileName, fileContent);
    }

    public boolean update(List<ServerNicInfoLinux> nicsInfo) {
        boolean isChanged = false;

        String nameRegex;
        if (isSles10) {
            // In the SLES 10 format, the name is the text after "rename_netiface %k " up to the
            // next double quote.
            nameRegex = "rename_netiface %k ([^\"]+)\"";
        } else {
            nameRegex = "NAME=\"([^\"]+)\"";
        }
        Pattern nameAssignmentKeyPattern = Pattern.compile(nameRegex);

        // Group 1 captures six colon-separated hex pairs inside {address}=="...", and only those
        // characters are later replaced.
        Pattern addressMatchingKeyPattern = Pattern.compile("\\{address\\}==\"(([0-9a-fA-F]{2}[:]){5}[0-9a-fA-F]{2})\"");
        for (int i = 0; i < fileContent.size(); i++) {
            String line = fileContent.get(i);
            // Only lines with '#' in column zero count as comments here.
            if (line.startsWith("#") || line.trim().length() == 0) {
                continue;
            }
            Matcher nameMatcher = nameAssignmentKeyPattern.matcher(line);
            if (nameMatcher.find()) {
                ServerNicInfoLinux nicInfo = null;
                // The first NIC whose device name equals the rule's name is used; names not in the
                // list leave the line unchanged.
                for (int j = 0; j < nicsInfo.size(); j++) {
                    if (nameMatcher.group(1).equals(nicsInfo.get(j).getDeviceName())) {
                        nicInfo = nicsInfo.get(j);
                        break;
                    }
                }
                if (nicInfo != null) {
                    Matcher addressMatcher = addressMatchingKeyPattern.matcher(line);
                    // A rule that names a NIC but has no address key is left as it is.
                    if (!addressMatcher.find()) {
                        continue;
                    }
                    String targetMacAddress = nicInfo.getTargetMacAddress();
                    if (targetMacAddress == null || targetMacAddress.isEmpty()) {
                        // Comment out a matching rule because there is no MAC address of the replacement device.
                        line = '#' + line;
                    } else {
                        // The new MAC is lowercased, so "AA:BB:CC:DD:EE:FF" is written as
                        // "aa:bb:cc:dd:ee:ff".
                        line = new StringBuilder(line).replace(addressMatcher.start(1), addressMatcher.end(1),
                                                               targetMacAddress.toLowerCase()).toString();
                    }
                    fileContent.set(i, line);
                    // This is set even when the new address equals the old one, so updateFile then
                    // still writes the file.
                    isChanged = true;
                }
            }
        }
        return isChanged;
    }

    public List<String> getContent() {
        return Collections.unmodifiableList(fileContent);
    }

}
