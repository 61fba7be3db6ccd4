/*
 * Returns a fixed set of PCI vendor, device, subvendor and subdevice IDs for two known NIC driver
 * names. Each set is created on first request and cached in a static field, so later calls for the
 * same driver return the same instance.
 */
package com.selretec.uvra.sysprep.linux;

class PciDeviceId {
    private String vendorId;
    private String deviceId;
    private String subVendorId;
    private String subDeviceId;

    private static PciDeviceId pciDeviceIdE1000;
    private static PciDeviceId pciDeviceIdPcnet32;

    private PciDeviceId(String vendorId, String deviceId, String subVendorId, String subDeviceId) {
        this.vendorId = vendorId;
        this.deviceId = deviceId;
        this.subVendorId = subVendorId;
        this.subDeviceId = subDeviceId;
    }

    public String getVendorId() {
        return vendorId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSubVendorId() {
        return subVendorId;
    }

    public String getSubDeviceId() {
        return subDeviceId;
    }

    /**
     * Driver names are matched exactly; null or any other name gives null.
     */
    public static PciDeviceId getVmwareNicDeviceId(String driver) {
        if (driver == null) {
            return null;
        }
        if (driver.equals("e1000")) {
            if (pciDeviceIdE1000 != null) {
                return pciDeviceIdE1000;
            } else {
                pciDeviceIdE1000 = new PciDeviceId("8086", "100f", "15ad", "0750");
                return pciDeviceIdE1000;
            }
        } else if (driver.equals("pcnet32")) {
            if (pciDeviceIdPcnet32 != null) {
                return pciDeviceIdPcnet32;
            } else {
                pciDeviceIdPcnet32 = new PciDeviceId("1022", "2000", "1022", "2000");
                return pciDeviceIdPcnet32;
            }

        } else {
            return null;
        }
    }
}
