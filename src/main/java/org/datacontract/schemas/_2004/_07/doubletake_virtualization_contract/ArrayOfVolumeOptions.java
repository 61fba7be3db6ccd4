/*
 * List wrapper for VolumeOptions, whose entries may also be PhysicalVolume or LogicalVolume
 * subclasses.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVolumeOptions", propOrder = {
    "volumeOptions"
})
public class ArrayOfVolumeOptions {

    protected List<VolumeOptions> volumeOptions;

    // Lazily creates an empty list, then returns that same live instance on every call.
    public List<VolumeOptions> getVolumeOptions() {
        if (volumeOptions == null) {
            volumeOptions = new ArrayList<VolumeOptions>();
        }
        return this.volumeOptions;
    }

}
