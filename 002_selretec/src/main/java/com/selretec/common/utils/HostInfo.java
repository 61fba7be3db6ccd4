package com.selretec.common.utils;

import com.microsoft.schemas._2003._10.serialization.Guid;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Facts about this host as its hypervisor knows it.
 */
public class HostInfo {
    private static final String PRODUCT_UUID = "/sys/class/dmi/id/product_uuid";

    /**
     * The BIOS UUID, which the hypervisor reports as the UUID of this virtual machine. A host
     * that exposes no DMI table gives its machine GUID instead.
     */
    public Guid getBiosGuid() {
        File file = new File(PRODUCT_UUID);
        if (!file.isFile()) {
            return new MachineGuid().getMachineGuid();
        }
        Guid guid = new Guid();
        try {
            guid.setValue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim().toLowerCase());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + PRODUCT_UUID, e);
        }
        return guid;
    }
}
