/*
 * JAXB wrapper holding the attribute list of an ActivationCode.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfActivationAttribute", propOrder = {
    "activationAttribute"
})
public class ArrayOfActivationAttribute {

    protected List<ActivationAttribute> activationAttribute;

    // Created on the first call, so it is never null; the stored list itself is returned, and
    // changes to it are marshalled.
    public List<ActivationAttribute> getActivationAttribute() {
        if (activationAttribute == null) {
            activationAttribute = new ArrayList<ActivationAttribute>();
        }
        return this.activationAttribute;
    }

}
