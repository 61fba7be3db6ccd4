/*
 * JAXB list wrapper whose guid entries are plain strings rather than the Guid wrapper type.
 */
package com.microsoft.schemas._2003._10.serialization.arrays;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfguid", propOrder = {
    "guid"
})
public class ArrayOfguid {

    protected List<String> guid;

    // Creates the list on the first call and returns the live list, never null, for callers to
    // fill directly.
    public List<String> getGuid() {
        if (guid == null) {
            guid = new ArrayList<String>();
        }
        return this.guid;
    }

}
