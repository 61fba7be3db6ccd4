/*
 * Holds a single switch for orphans scheduling. The primitive isEnabled defaults to false and is
 * always written, and the doubled prefix in isIsEnabled comes from the field's own name.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrphansSchedule", propOrder = {
    "isEnabled"
})
public class OrphansSchedule {

    protected boolean isEnabled;

    public boolean isIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean value) {
        this.isEnabled = value;
    }

}
