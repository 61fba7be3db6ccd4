/*
 * Reads the first machine-id file it finds and regroups its 32 hex digits as 8-4-4-4-12.
 * readTrimmed is shared with HostInfo.
 */
package com.selretec.common.utils;

import com.microsoft.schemas._2003._10.serialization.Guid;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The id of this Linux installation, from the machine-id that systemd or dbus keep, written as a
 * GUID.
 */
public class MachineGuid {
    private static final String[] MACHINE_ID_FILES = { "/etc/machine-id", "/var/lib/dbus/machine-id" };

    public Guid getMachineGuid() {
        // /etc/machine-id wins when both files exist. If neither exists, the method throws
        // IllegalStateException.
        for (String path : MACHINE_ID_FILES) {
            File file = new File(path);
            if (file.isFile()) {
                String id = readTrimmed(file);
                Guid guid = new Guid();
                // abcdef0123456789abcdef0123456789 gives abcdef01-2345-6789-abcd-ef0123456789. An
                // id shorter than 32 characters throws StringIndexOutOfBoundsException.
                guid.setValue(id.substring(0, 8) + "-" + id.substring(8, 12) + "-" + id.substring(12, 16) + "-"
                        + id.substring(16, 20) + "-" + id.substring(20, 32));
                return guid;
            }
        }
        throw new IllegalStateException("No machine-id on this host");
    }

    static String readTrimmed(File file) {
        try {
            // trim drops the trailing newline and any surrounding whitespace.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
