/*
 * JAXB list wrapper for binary items; each byte array in the list becomes one base64Binary
 * element.
 */
package com.microsoft.schemas._2003._10.serialization.arrays;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfbase64Binary", propOrder = {
    "base64Binary"
})
public class ArrayOfbase64Binary {

    protected List<byte[]> base64Binary;

    // Creates the list on the first call and returns it live; arrays added to it are stored by
    // reference, not copied.
    public List<byte[]> getBase64Binary() {
        if (base64Binary == null) {
            base64Binary = new ArrayList<byte[]>();
        }
        return this.base64Binary;
    }

}
