/*
 * Reads this virtual machine's BIOS UUID from sysfs, and falls back to MachineGuid when the DMI
 * file is absent.
 */
package com.selretec.common.utils;

import com.microsoft.schemas._2003._10.serialization.Guid;

import java.io.File;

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
        // Lowercased so the value has one case whichever source supplies it.
        guid.setValue(MachineGuid.readTrimmed(file).toLowerCase());
        return guid;
    }
}
