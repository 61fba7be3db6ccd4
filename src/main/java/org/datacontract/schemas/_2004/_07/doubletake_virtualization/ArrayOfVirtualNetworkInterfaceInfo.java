/*
 * Wraps a repeated VirtualNetworkInterfaceInfo element in one list field, the usual JAXB shape for
 * an XML array type. There is no setter: callers fill the list returned by the getter.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVirtualNetworkInterfaceInfo", propOrder = {
    "virtualNetworkInterfaceInfo"
})
public class ArrayOfVirtualNetworkInterfaceInfo {

    protected List<VirtualNetworkInterfaceInfo> virtualNetworkInterfaceInfo;

    // Creates an empty ArrayList on the first call, so it never returns null. It returns the live
    // list, so add or remove calls change this wrapper directly.
    public List<VirtualNetworkInterfaceInfo> getVirtualNetworkInterfaceInfo() {
        if (virtualNetworkInterfaceInfo == null) {
            virtualNetworkInterfaceInfo = new ArrayList<VirtualNetworkInterfaceInfo>();
        }
        return this.virtualNetworkInterfaceInfo;
    }

}
