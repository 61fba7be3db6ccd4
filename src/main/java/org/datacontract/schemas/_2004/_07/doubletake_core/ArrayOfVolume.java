/*
 * JAXB wrapper for a list of Volume elements.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVolume", propOrder = {
    "volume"
})
public class ArrayOfVolume {

    protected List<Volume> volume;

    // Returns the live list, creating it on the first call; there is no setter.
    public List<Volume> getVolume() {
        if (volume == null) {
            volume = new ArrayList<Volume>();
        }
        return this.volume;
    }

}
