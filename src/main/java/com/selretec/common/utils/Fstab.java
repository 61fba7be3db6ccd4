/*
 * Holds an fstab's lines in memory between read and write, with parse recording which lines are
 * entries. update rewrites only the device field of matching entries, splicing the new text in at
 * that field's offsets. The call order is read, parse, update, write. update works from the
 * indexes parse recorded, which stay valid because lines are replaced but never added or removed.
 */
package com.selretec.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A replica's fstab, whose device fields are renamed after the devices that now hold the volumes.
 * Comments, spacing and every other field stay as they were.
 */
public class Fstab {
    /**
     * Captures the first two whitespace-separated fields, the device and the mount point. A line
     * with fewer than two fields does not match.
     */
    private static final Pattern ENTRY = Pattern.compile("^\\s*(\\S+)\\s+(\\S+)");

    private final String fileName;
    private List<String> lines;
    private final List<Integer> entryLines = new ArrayList<Integer>();

    public Fstab(String fileName) {
        this.fileName = fileName;
    }

    public void read(TextFileReader reader) throws Exception {
        lines = reader.read(fileName);
    }

    public void parse() {
        entryLines.clear();
        for (int i = 0; i < lines.size(); i++) {
            // Comment lines are skipped even though they could match the pattern. Blank lines fail
            // the pattern.
            if (!lines.get(i).trim().startsWith("#") && ENTRY.matcher(lines.get(i)).find()) {
                entryLines.add(i);
            }
        }
    }

    /**
     * For each volume, finds the entries whose device is the volume's source device name, or else
     * the one entry whose mount point is the volume's, and names the volume's device there the way
     * the entry did (by UUID or label). Volumes without blkid data are left alone. Returns whether
     * a line changed.
     */
    public boolean update(List<SourceVolumeInfoLinux> volumes, Map<String, BlkidEntry> blkidTable) {
        boolean isChanged = false;
        for (SourceVolumeInfoLinux volume : volumes) {
            BlkidEntry blkidEntry = blkidTable.get(volume.getDevice());
            if (blkidEntry == null) {
                continue;
            }
            List<Integer> byDevice = new ArrayList<Integer>();
            List<Integer> byMountPoint = new ArrayList<Integer>();
            for (int i : entryLines) {
                Matcher matcher = entry(i);
                String device = matcher.group(1);
                // A field matches either as written or after its quotes and UUID=/LABEL= prefix
                // are stripped, so both /dev/sda1 and '/dev/sda1' match the device name /dev/sda1.
                if (device.equals(volume.getDeviceName())
                        || DeviceSpec.fromString(device).getValue().equals(volume.getDeviceName())) {
                    byDevice.add(i);
                } else if (matcher.group(2).equals(volume.getVolumeName())) {
                    byMountPoint.add(i);
                }
            }
            // The mount point is a fallback only when no entry names the device and exactly one
            // entry has that mount point. Two entries for the same mount point are left unchanged.
            if (byDevice.isEmpty() && byMountPoint.size() == 1) {
                byDevice = byMountPoint;
            }
            for (int i : byDevice) {
                // The line is matched again because a volume handled earlier may already have
                // rewritten it.
                Matcher matcher = entry(i);
                DeviceSpec oldSpec = DeviceSpec.fromString(matcher.group(1));
                DeviceSpec newSpec = oldSpec.transform(blkidEntry);
                // Specs that come out unchanged are not written back, so isChanged is true only
                // when some line's text differs.
                if (newSpec != null && !newSpec.equals(oldSpec)) {
                    String line = lines.get(i);
                    // Splicing at the group offsets keeps the rest of the line, so "UUID=old  /
                    // ext4" becomes "UUID=new  /  ext4" with its spacing intact.
                    lines.set(i, line.substring(0, matcher.start(1)) + newSpec + line.substring(matcher.end(1)));
                    isChanged = true;
                }
            }
        }
        return isChanged;
    }

    private Matcher entry(int i) {
        Matcher matcher = ENTRY.matcher(lines.get(i));
        matcher.find();
        return matcher;
    }

    public void write(TextFileWriter writer) throws Exception {
        writer.write(fileName, lines);
    }
}
