/*
 * JAXB type for overall activation validity together with the list of activation codes behind it.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivationStatus", propOrder = {
    "codes",
    "isValid"
})
public class ActivationStatus {

    protected ArrayOfActivationCode codes;
    // A primitive flag that stays false until set; it is stored apart from each code's own
    // isValid.
    protected boolean isValid;

    public ArrayOfActivationCode getCodes() {
        return codes;
    }

    public void setCodes(ArrayOfActivationCode value) {
        this.codes = value;
    }

    public boolean isIsValid() {
        return isValid;
    }

    public void setIsValid(boolean value) {
        this.isValid = value;
    }

}
