/*
 * JAXB type wrapping a list of name-value pairs.
 */
package org.datacontract.schemas._2004._07.doubletake_common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyBag", propOrder = {
    "nameValuePairs"
})
public class PropertyBag {

    protected ArrayOfNameValuePair nameValuePairs;

    // May return null, unlike the list getter of ArrayOfNameValuePair; create and set a wrapper
    // before adding pairs.
    public ArrayOfNameValuePair getNameValuePairs() {
        return nameValuePairs;
    }

    public void setNameValuePairs(ArrayOfNameValuePair value) {
        this.nameValuePairs = value;
    }

}
