/*
 * Carries VolumeGroup elements. The getter creates the list on demand and returns it for reading
 * or for adding in place.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVolumeGroup", propOrder = {
    "volumeGroup"
})
public class ArrayOfVolumeGroup {

    protected List<VolumeGroup> volumeGroup;

    public List<VolumeGroup> getVolumeGroup() {
        if (volumeGroup == null) {
            volumeGroup = new ArrayList<VolumeGroup>();
        }
        return this.volumeGroup;
    }

}
