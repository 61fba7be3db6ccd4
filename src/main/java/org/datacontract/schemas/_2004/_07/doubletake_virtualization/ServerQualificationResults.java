/*
 * Qualification results for one server: CPU count, memory, a volume results wrapper and a virtual
 * switch wrapper. JAXB binds the four fields in the non-alphabetical propOrder shown.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerQualificationResults", propOrder = {
    "cpus",
    "memory",
    "volumes",
    "virtualSwitches"
})
public class ServerQualificationResults {

    // Primitive int and long; an unset value reads 0 and cannot be told apart from a reported
    // zero.
    protected int cpus;
    protected long memory;
    // Wrapper reference, null until set; its inner list is created lazily by the wrapper's own
    // getter.
    protected ArrayOfVolumeQualificationResults volumes;
    protected ArrayOfVirtualSwitchInfo virtualSwitches;

    public void setCpus(int value) {
        this.cpus = value;
    }

    public void setMemory(long value) {
        this.memory = value;
    }

    public ArrayOfVolumeQualificationResults getVolumes() {
        return volumes;
    }

    public void setVolumes(ArrayOfVolumeQualificationResults value) {
        this.volumes = value;
    }

    public ArrayOfVirtualSwitchInfo getVirtualSwitches() {
        return virtualSwitches;
    }

    public void setVirtualSwitches(ArrayOfVirtualSwitchInfo value) {
        this.virtualSwitches = value;
    }

}
