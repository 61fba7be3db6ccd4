/*
 * Rewrites the nameserver entries of a resolv.conf that lies below a given root directory. update
 * reads the file through the reader it is given, drops the nameserver lines, appends the new ones,
 * and writes only when the result differs. The static check looks for the resolvconf tool under
 * the same kind of root.
 */
package com.selretec.common.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The replica's /etc/resolv.conf.
 */
public class ResolvConf {
    private final String fileName;

    public ResolvConf(String root) {
        // For example, root "/mnt/replica" gives "/mnt/replica/etc/resolv.conf".
        this.fileName = root + "/etc/resolv.conf";
    }

    /**
     * Replaces the nameserver lines with the given servers, keeping every other line. Returns
     * whether the file changed.
     */
    public boolean update(List<String> dnsServers, TextFileReader reader, TextFileWriter writer) {
        try {
            List<String> content;
            try {
                // A missing file counts as empty. With no servers as well, nothing changes and
                // nothing is written.
                content = reader.read(fileName);
            } catch (FileNotFoundException e) {
                content = new ArrayList<String>();
            }
            // Working on a copy keeps content intact for the comparison below.
            List<String> newContent = new ArrayList<String>(content);
            for (Iterator<String> it = newContent.iterator(); it.hasNext();) {
                // Leading whitespace is ignored; a line starting with "#" does not match, so
                // commented-out entries are kept.
                if (it.next().trim().startsWith("nameserver")) {
                    it.remove();
                }
            }
            // The servers go at the end, in list order. If the file already ends with exactly
            // those lines, the lists are equal and no write happens.
            for (String dnsServer : dnsServers) {
                newContent.add("nameserver " + dnsServer);
            }
            if (newContent.equals(content)) {
                return false;
            }
            writer.write(fileName, newContent);
            return true;
        } catch (Exception e) {
            // Every failure, the writer's included, is rethrown unchecked with the file name in
            // the message.
            throw new SysprepException("Failed to update " + fileName, e);
        }
    }

    /**
     * Whether the resolvconf package, which builds resolv.conf from the interfaces' settings, is
     * installed under root.
     */
    public static boolean isResolvconfInstalled(String root) {
        return new File(root + "/sbin/resolvconf").exists();
    }
}
