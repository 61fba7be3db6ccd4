package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization.ArrayOfVirtualNetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization.ArrayOfVirtualSwitchMapping;
import org.datacontract.schemas._2004._07.doubletake_virtualization.VMInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ArrayOfVolumeOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ReplicaVMInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VRAWorkloadCustomizationOptions;

/**
 * JAXB holder for the options of a VRA job, covering the source VM, the replica appliance and
 * replica VM, NIC lists on both sides, switch mappings, volume options, LVM options and workload
 * customisation. JAXB fills and reads all thirteen fields directly in the propOrder sequence,
 * whatever accessors exist. Accessors only store and return references, so a wrapper taken through
 * a getter stays shared with this object. Wrapper fields such as the NIC, switch and volume lists
 * stay null until set, while the lists inside them are created on first access. The two booleans
 * are primitives and always carry a value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VRAOptions", propOrder = {
    "hypervisor",
    "isSourceHostCluster",
    "isWANFailoverEnabled",
    "lvmOptions",
    "replicaApplianceInfo",
    "replicaESXHostName",
    "replicaNetworkInterfaceInfo",
    "replicaVMInfo",
    "sourceNetworkInterfaceInfo",
    "sourceVmInfo",
    "virtualSwitchMapping",
    "volumes",
    "workloadCustomizationOptions"
})
public class VRAOptions {

    // Free-form string with no check against a fixed set, so any text passes through unchanged.
    protected String hypervisor;
    // Primitive boolean: false until set, and marshalled whether or not a caller ever touched it.
    protected boolean isSourceHostCluster;
    protected boolean isWANFailoverEnabled;
    protected LvmOptions lvmOptions;
    // Same VMInfo type as sourceVmInfo; the two fields are kept apart only by name, so swapping
    // them goes unnoticed by the type checker.
    protected VMInfo replicaApplianceInfo;
    protected String replicaESXHostName;
    // Null until set; once it is set, the inner list comes from the wrapper's own lazy getter
    // rather than from here.
    protected ArrayOfVirtualNetworkInterfaceInfo replicaNetworkInterfaceInfo;
    // Carries sizing for the replica (boxed CPU count, primitive memory) and its paths, separate
    // from the VMInfo records above.
    protected ReplicaVMInfo replicaVMInfo;
    protected ArrayOfVirtualNetworkInterfaceInfo sourceNetworkInterfaceInfo;
    protected VMInfo sourceVmInfo;
    // Each entry pairs a source switch with a target switch; see VirtualSwitchMapping.
    protected ArrayOfVirtualSwitchMapping virtualSwitchMapping;
    // Entries are VolumeOptions, and through its XmlSeeAlso they may also unmarshal as
    // PhysicalVolume or LogicalVolume subclasses.
    protected ArrayOfVolumeOptions volumes;
    protected VRAWorkloadCustomizationOptions workloadCustomizationOptions;

    public String getHypervisor() {
        return hypervisor;
    }

    public void setIsSourceHostCluster(boolean value) {
        this.isSourceHostCluster = value;
    }

    // Reads the primitive field, so it returns false, never null, when no value was set or
    // received.
    public boolean isIsWANFailoverEnabled() {
        return isWANFailoverEnabled;
    }

    public void setIsWANFailoverEnabled(boolean value) {
        this.isWANFailoverEnabled = value;
    }

    public LvmOptions getLvmOptions() {
        return lvmOptions;
    }

    public void setLvmOptions(LvmOptions value) {
        this.lvmOptions = value;
    }

    public VMInfo getReplicaApplianceInfo() {
        return replicaApplianceInfo;
    }

    public void setReplicaApplianceInfo(VMInfo value) {
        this.replicaApplianceInfo = value;
    }

    public String getReplicaESXHostName() {
        return replicaESXHostName;
    }

    public void setReplicaESXHostName(String value) {
        this.replicaESXHostName = value;
    }

    // May return null; callers must check it before asking the wrapper for its list.
    public ArrayOfVirtualNetworkInterfaceInfo getReplicaNetworkInterfaceInfo() {
        return replicaNetworkInterfaceInfo;
    }

    public void setReplicaNetworkInterfaceInfo(ArrayOfVirtualNetworkInterfaceInfo value) {
        this.replicaNetworkInterfaceInfo = value;
    }

    public ReplicaVMInfo getReplicaVMInfo() {
        return replicaVMInfo;
    }

    public void setReplicaVMInfo(ReplicaVMInfo value) {
        this.replicaVMInfo = value;
    }

    public ArrayOfVirtualNetworkInterfaceInfo getSourceNetworkInterfaceInfo() {
        return sourceNetworkInterfaceInfo;
    }

    public void setSourceNetworkInterfaceInfo(ArrayOfVirtualNetworkInterfaceInfo value) {
        this.sourceNetworkInterfaceInfo = value;
    }

    public void setSourceVmInfo(VMInfo value) {
        this.sourceVmInfo = value;
    }

    public ArrayOfVirtualSwitchMapping getVirtualSwitchMapping() {
        return virtualSwitchMapping;
    }

    public void setVirtualSwitchMapping(ArrayOfVirtualSwitchMapping value) {
        this.virtualSwitchMapping = value;
    }

    // Returns the stored wrapper or null, not a copy, so adding entries to its list changes this
    // object's volumes.
    public ArrayOfVolumeOptions getVolumes() {
        return volumes;
    }

    public void setVolumes(ArrayOfVolumeOptions value) {
        this.volumes = value;
    }

    public VRAWorkloadCustomizationOptions getWorkloadCustomizationOptions() {
        return workloadCustomizationOptions;
    }

    public void setWorkloadCustomizationOptions(VRAWorkloadCustomizationOptions value) {
        this.workloadCustomizationOptions = value;
    }

}
