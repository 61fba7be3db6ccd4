/*
 * JAXB wrapper for a list of UnicastIPAddressInfo elements.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfUnicastIPAddressInfo", propOrder = {
    "unicastIPAddressInfo"
})
public class ArrayOfUnicastIPAddressInfo {

    protected List<UnicastIPAddressInfo> unicastIPAddressInfo;

    // Never null: the list is created on the first call, and callers fill the returned list
    // because there is no setter.
    public List<UnicastIPAddressInfo> getUnicastIPAddressInfo() {
        if (unicastIPAddressInfo == null) {
            unicastIPAddressInfo = new ArrayList<UnicastIPAddressInfo>();
        }
        return this.unicastIPAddressInfo;
    }

}
