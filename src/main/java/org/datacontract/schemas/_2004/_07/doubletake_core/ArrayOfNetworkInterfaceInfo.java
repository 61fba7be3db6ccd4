/*
 * JAXB wrapper for a list of NetworkInterfaceInfo elements.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfNetworkInterfaceInfo", propOrder = {
    "networkInterfaceInfo"
})
public class ArrayOfNetworkInterfaceInfo {

    protected List<NetworkInterfaceInfo> networkInterfaceInfo;

    // Never null: the first call creates the list, and callers add interfaces to the returned list
    // since there is no setter.
    public List<NetworkInterfaceInfo> getNetworkInterfaceInfo() {
        if (networkInterfaceInfo == null) {
            networkInterfaceInfo = new ArrayList<NetworkInterfaceInfo>();
        }
        return this.networkInterfaceInfo;
    }

}
