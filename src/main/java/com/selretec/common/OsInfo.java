/*
 * Mutable holder that is filled one field at a time through setters and has no constructor checks,
 * so any mix of set and unset fields is allowed. toString joins every field into a one-line
 * summary.
 */
package com.selretec.common;

/**
 * Type, architecture, hypervisor and distribution of an OS. Distribution and version are unset
 * until the replica's release data has been read.
 */
public class OsInfo {
    public enum OsType {
        LINUX, WINDOWS
    }

    public enum OsArch {
        X86_32, X86_64
    }

    public enum HyperVisor {
        ESX, HYPER_V
    }

    /**
     * Has a single value; a null productType stands for none, and toString then leaves it out.
     */
    public enum OsProductType {
        DOMAIN_CONTROLLER
    }

    public enum Distributor {
        RED_HAT, SUSE, UBUNTU, DEBIAN
    }

    /**
     * arch, hyperVisor, its version numbers and productType have setters but no getters, so
     * outside this class they are visible only through toString.
     */
    private OsType type;
    private OsArch arch;
    private HyperVisor hyperVisor;
    /**
     * The version ints default to 0 when never set, so an unknown version prints as 0.0.
     */
    private int hyperVisorMajor;
    private int hyperVisorMinor;
    private OsProductType productType;
    private Distributor distro;
    private int major;
    private int minor;

    public OsType getType() {
        return type;
    }

    public void setType(OsType type) {
        this.type = type;
    }

    public void setArch(OsArch arch) {
        this.arch = arch;
    }

    public void setHyperVisor(HyperVisor hyperVisor) {
        this.hyperVisor = hyperVisor;
    }

    public void setHyperVisorMajor(int hyperVisorMajor) {
        this.hyperVisorMajor = hyperVisorMajor;
    }

    public void setHyperVisorMinor(int hyperVisorMinor) {
        this.hyperVisorMinor = hyperVisorMinor;
    }

    public void setProductType(OsProductType productType) {
        this.productType = productType;
    }

    public Distributor getDistro() {
        return distro;
    }

    public void setDistro(Distributor distro) {
        this.distro = distro;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    @Override
    public String toString() {
        // Unset enums print as null and the minor number is not padded: LINUX, X86_64, UBUNTU, 20,
        // 4, no product type, ESX 6.7 gives "LINUX X86_64 UBUNTU 20.4 on ESX 6.7".
        return type + " " + arch + " " + distro + " " + major + "." + minor
                + (productType == null ? "" : " " + productType)
                + " on " + hyperVisor + " " + hyperVisorMajor + "." + hyperVisorMinor;
    }
}
