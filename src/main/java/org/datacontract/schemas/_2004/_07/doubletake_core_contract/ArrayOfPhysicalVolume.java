/*
 * Holds the PhysicalVolume elements of one XML array. If the array is absent, the field stays null
 * until getPhysicalVolume is first called, which then stores and returns a new empty list.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPhysicalVolume", propOrder = {
    "physicalVolume"
})
public class ArrayOfPhysicalVolume {

    protected List<PhysicalVolume> physicalVolume;

    public List<PhysicalVolume> getPhysicalVolume() {
        if (physicalVolume == null) {
            physicalVolume = new ArrayList<PhysicalVolume>();
        }
        return this.physicalVolume;
    }

}
