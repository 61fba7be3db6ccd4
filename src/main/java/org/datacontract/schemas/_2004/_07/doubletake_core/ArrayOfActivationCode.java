/*
 * JAXB wrapper holding the codes of an ActivationStatus.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfActivationCode", propOrder = {
    "activationCode"
})
public class ArrayOfActivationCode {

    protected List<ActivationCode> activationCode;

    // Creates the list lazily and returns the same instance on every call; there is no setter.
    public List<ActivationCode> getActivationCode() {
        if (activationCode == null) {
            activationCode = new ArrayList<ActivationCode>();
        }
        return this.activationCode;
    }

}
