/*
 * Carries the LogicalVolume entries of one XML array. getLogicalVolume never returns null, because
 * it creates an empty ArrayList on its first call, and callers change that returned list directly.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfLogicalVolume", propOrder = {
    "logicalVolume"
})
public class ArrayOfLogicalVolume {

    protected List<LogicalVolume> logicalVolume;

    public List<LogicalVolume> getLogicalVolume() {
        if (logicalVolume == null) {
            logicalVolume = new ArrayList<LogicalVolume>();
        }
        return this.logicalVolume;
    }

}
