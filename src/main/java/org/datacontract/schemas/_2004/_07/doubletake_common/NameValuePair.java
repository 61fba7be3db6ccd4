/*
 * JAXB type for one named entry, the element type of ArrayOfNameValuePair.
 */
package org.datacontract.schemas._2004._07.doubletake_common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NameValuePair", propOrder = {
    "name",
    "value"
})
public class NameValuePair {

    protected String name;
    // Typed as Object, so readers must check and cast the value's runtime type.
    protected Object value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
