/*
 * Pairs a source virtual switch with a target virtual switch; ArrayOfVirtualSwitchMapping collects
 * these pairs.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualSwitchMapping", propOrder = {
    "sourceVirtualSwitch",
    "targetVirtualSwitch"
})
public class VirtualSwitchMapping {

    // Stored by reference; nothing stops both sides from holding the same VirtualSwitchInfo
    // instance, and a change made through one side shows on the other.
    protected VirtualSwitchInfo sourceVirtualSwitch;
    protected VirtualSwitchInfo targetVirtualSwitch;

    public VirtualSwitchInfo getSourceVirtualSwitch() {
        return sourceVirtualSwitch;
    }

    public void setSourceVirtualSwitch(VirtualSwitchInfo value) {
        this.sourceVirtualSwitch = value;
    }

    public VirtualSwitchInfo getTargetVirtualSwitch() {
        return targetVirtualSwitch;
    }

    public void setTargetVirtualSwitch(VirtualSwitchInfo value) {
        this.targetVirtualSwitch = value;
    }

}
