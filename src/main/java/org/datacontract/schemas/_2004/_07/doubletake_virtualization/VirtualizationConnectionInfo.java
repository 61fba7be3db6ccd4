/*
 * JAXB holder with a single repset name string, stored and returned unchanged.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualizationConnectionInfo", propOrder = {
    "repsetName"
})
public class VirtualizationConnectionInfo {

    protected String repsetName;

    public String getRepsetName() {
        return repsetName;
    }

    public void setRepsetName(String value) {
        this.repsetName = value;
    }

}
