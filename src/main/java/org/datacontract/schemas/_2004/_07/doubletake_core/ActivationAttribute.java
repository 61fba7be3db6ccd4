/*
 * Read-only JAXB type for one named numeric attribute of an activation code.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivationAttribute", propOrder = {
    "name",
    "value"
})
public class ActivationAttribute {

    protected String name;
    // A Long, so a missing value reads as null, and unboxing it throws.
    protected Long value;

    public String getName() {
        return name;
    }

    public Long getValue() {
        return value;
    }

}
