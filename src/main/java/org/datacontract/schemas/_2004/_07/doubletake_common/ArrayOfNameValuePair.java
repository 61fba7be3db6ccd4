/*
 * JAXB wrapper around a list of NameValuePair entries.
 */
package org.datacontract.schemas._2004._07.doubletake_common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfNameValuePair", propOrder = {
    "nameValuePair"
})
public class ArrayOfNameValuePair {

    protected List<NameValuePair> nameValuePair;

    // Never returns null: the list is created on first access, and later calls return that same
    // list.
    public List<NameValuePair> getNameValuePair() {
        if (nameValuePair == null) {
            nameValuePair = new ArrayList<NameValuePair>();
        }
        return this.nameValuePair;
    }

}
