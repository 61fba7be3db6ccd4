/*
 * JAXB wrapper that maps the Duration schema type to a javax.xml.datatype.Duration carried as the
 * element's text content.
 */
package com.microsoft.schemas._2003._10.serialization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Duration", propOrder = {
    "value"
})
public class Duration {

    // XmlValue binds this field to the element text, so the type has no child elements; it stays
    // null until set.
    @XmlValue
    protected javax.xml.datatype.Duration value;

    public javax.xml.datatype.Duration getValue() {
        return value;
    }

    public void setValue(javax.xml.datatype.Duration value) {
        this.value = value;
    }

}
