/*
 * JAXB holder for a virtual switch: a label and a UUID string. Both are stored as plain strings
 * with no format check.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualSwitchInfo", propOrder = {
    "label",
    "switchUuid"
})
public class VirtualSwitchInfo {

    protected String label;
    // Write-only from Java; JAXB still marshals it through field access.
    protected String switchUuid;

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public void setSwitchUuid(String value) {
        this.switchUuid = value;
    }

}
