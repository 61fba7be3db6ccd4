/*
 * Describes one server as read through JAXB. It holds identity (a BIOS Guid, the name and domain
 * names), host and cluster flags, LVM options, the management port, memory size and processor
 * count, the boot volume and system root. It also holds an OperatingSystemInfo and nested lists of
 * network interfaces and volumes. Access is by field, so every property in propOrder is bound on
 * both unmarshalling and marshalling, whether or not it has a getter or setter. Callers walk from
 * here into ArrayOfNetworkInterfaceInfo and ArrayOfVolume for per-interface and per-volume detail.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import com.microsoft.schemas._2003._10.serialization.Guid;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerInfo", propOrder = {
    "biosGuid",
    "bootVolume",
    "domain",
    "fullyQualifiedDomain",
    "isClustered",
    "isHostedByHyperV",
    "isHostedByVMware",
    "isHostedByXen",
    "isHyperVHost",
    "isReplicationEnabled",
    "isSBS",
    "lvmOptions",
    "managementPort",
    "memorySize",
    "name",
    "networkInterfaces",
    "operatingSystem",
    "processorCount",
    "systemRoot",
    "volumes"
})
public class ServerInfo {

    protected Guid biosGuid;
    protected String bootVolume;
    protected String domain;
    protected String fullyQualifiedDomain;
    // The seven boolean flags are primitives, so an absent element reads as false and callers
    // cannot tell a missing flag from an explicit false. Their accessors follow the isIs prefix,
    // for example isIsHostedByXen.
    protected boolean isClustered;
    protected boolean isHostedByHyperV;
    protected boolean isHostedByVMware;
    protected boolean isHostedByXen;
    protected boolean isHyperVHost;
    protected boolean isReplicationEnabled;
    protected boolean isSBS;
    protected LvmOptions lvmOptions;
    // managementPort and processorCount are ints and memorySize is a long, and all three default
    // to 0 when missing. Because memorySize is a long, values above Integer.MAX_VALUE fit.
    protected int managementPort;
    protected long memorySize;
    protected String name;
    // Both list wrappers are null when their element is absent, so callers must null-check
    // getNetworkInterfaces and getVolumes before reading their lists.
    protected ArrayOfNetworkInterfaceInfo networkInterfaces;
    protected OperatingSystemInfo operatingSystem;
    protected int processorCount;
    protected String systemRoot;
    protected ArrayOfVolume volumes;

    public Guid getBiosGuid() {
        return biosGuid;
    }

    public void setBiosGuid(Guid value) {
        this.biosGuid = value;
    }

    public String getBootVolume() {
        return bootVolume;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String value) {
        this.domain = value;
    }

    public String getFullyQualifiedDomain() {
        return fullyQualifiedDomain;
    }

    public void setFullyQualifiedDomain(String value) {
        this.fullyQualifiedDomain = value;
    }

    public void setIsClustered(boolean value) {
        this.isClustered = value;
    }

    public boolean isIsHostedByHyperV() {
        return isHostedByHyperV;
    }

    public void setIsHostedByHyperV(boolean value) {
        this.isHostedByHyperV = value;
    }

    public boolean isIsHostedByVMware() {
        return isHostedByVMware;
    }

    public void setIsHostedByVMware(boolean value) {
        this.isHostedByVMware = value;
    }

    public boolean isIsHostedByXen() {
        return isHostedByXen;
    }

    // isHyperVHost, isReplicationEnabled and isSBS have setters but no getters here, and their
    // values still marshal through field access.
    public void setIsHyperVHost(boolean value) {
        this.isHyperVHost = value;
    }

    public void setIsReplicationEnabled(boolean value) {
        this.isReplicationEnabled = value;
    }

    public void setIsSBS(boolean value) {
        this.isSBS = value;
    }

    public LvmOptions getLvmOptions() {
        return lvmOptions;
    }

    public int getManagementPort() {
        return managementPort;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ArrayOfNetworkInterfaceInfo getNetworkInterfaces() {
        return networkInterfaces;
    }

    public void setNetworkInterfaces(ArrayOfNetworkInterfaceInfo value) {
        this.networkInterfaces = value;
    }

    public OperatingSystemInfo getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(OperatingSystemInfo value) {
        this.operatingSystem = value;
    }

    public int getProcessorCount() {
        return processorCount;
    }

    public String getSystemRoot() {
        return systemRoot;
    }

    public ArrayOfVolume getVolumes() {
        return volumes;
    }

}
