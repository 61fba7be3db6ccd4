/*
 * List wrapper for VirtualSwitchInfo entries as JAXB maps an XML array type; content goes in only
 * through the live list the getter returns.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVirtualSwitchInfo", propOrder = {
    "virtualSwitchInfo"
})
public class ArrayOfVirtualSwitchInfo {

    protected List<VirtualSwitchInfo> virtualSwitchInfo;

    // Creates the list lazily on first use, so it is never null; each later call returns that same
    // instance.
    public List<VirtualSwitchInfo> getVirtualSwitchInfo() {
        if (virtualSwitchInfo == null) {
            virtualSwitchInfo = new ArrayList<VirtualSwitchInfo>();
        }
        return this.virtualSwitchInfo;
    }

}
