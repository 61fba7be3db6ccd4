/*
 * Extends NetworkInterfaceInfo with a virtual network name and a virtual NIC type. The propOrder
 * lists only the two new fields; JAXB writes the inherited elements of the base type before them.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core.NetworkInterfaceInfo;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualNetworkInterfaceInfo", propOrder = {
    "virtualNetwork",
    "virtualNicType"
})
public class VirtualNetworkInterfaceInfo extends NetworkInterfaceInfo {

    // Has both a getter and a setter, while virtualNicType below is read-only from Java and can be
    // filled only by unmarshalling.
    protected String virtualNetwork;
    protected String virtualNicType;

    public String getVirtualNetwork() {
        return virtualNetwork;
    }

    public void setVirtualNetwork(String value) {
        this.virtualNetwork = value;
    }

    public String getVirtualNicType() {
        return virtualNicType;
    }

}
