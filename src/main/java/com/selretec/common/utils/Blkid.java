/*
 * Runs one blkid process per device through the given executor and reads its KEY=value output into
 * an entry holding the UUID and LABEL.
 */
package com.selretec.common.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs blkid on this host.
 */
public class Blkid {
    private Blkid() {
    }

    /**
     * Probes each device, bypassing the blkid cache, and keys the result by the device path as
     * given. A device blkid cannot identify has no entry.
     */
    public static Map<String, BlkidEntry> retrieveBlkidTable(List<String> devices, CommandExecutor executor)
            throws Exception {
        Map<String, BlkidEntry> table = new HashMap<String, BlkidEntry>();
        for (String device : devices) {
            // -o export makes blkid print one KEY=value line per attribute, which the loop below
            // splits.
            int exitValue = executor.exec(Arrays.asList("blkid", "-c", "/dev/null", "-o", "export", device), null);
            // exit value 2: nothing identified on the device
            if (exitValue == 2) {
                continue;
            }
            if (exitValue != 0) {
                // Any other nonzero exit stops the whole scan, and the entries gathered so far are
                // discarded.
                throw new Exception("blkid failed: " + executor);
            }
            Map<String, String> attributes = new HashMap<String, String>();
            for (String line : executor.getOutput()) {
                int i = line.indexOf('=');
                // Splits at the first '=', so a value may itself contain '=': UUID=ab=c gives UUID
                // -> ab=c. A line starting with '=' has no key and is skipped.
                if (i > 0) {
                    attributes.put(line.substring(0, i), line.substring(i + 1));
                }
            }
            // UUID or LABEL is null when blkid printed no such line.
            table.put(device, new BlkidEntry(device, attributes.get("UUID"), attributes.get("LABEL")));
        }
        return table;
    }
}
