/*
 * Describes one volume group: its name, logical and physical volumes, paths of disks that already
 * exist, the largest physical volume size and the size of the source volume group. The volume
 * collections use wrapper types, and JAXB binds all fields directly in propOrder order.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VolumeGroup", propOrder = {
    "logicalVolume",
    "maxPhysicalVolumeSize",
    "name",
    "physicalVolume",
    "preexistingDisksPath",
    "sourceVolumeGroupSize"
})
public class VolumeGroup {

    protected ArrayOfLogicalVolume logicalVolume;
    // The size fields are primitive longs, so a missing element leaves them at 0, and callers
    // cannot tell that apart from a real zero.
    protected long maxPhysicalVolumeSize;
    protected String name;
    protected ArrayOfPhysicalVolume physicalVolume;
    // preexistingDisksPath has a getter but no setter, so it is filled through unmarshalling.
    protected ArrayOfstring preexistingDisksPath;
    protected long sourceVolumeGroupSize;

    public ArrayOfLogicalVolume getLogicalVolume() {
        return logicalVolume;
    }

    public void setLogicalVolume(ArrayOfLogicalVolume value) {
        this.logicalVolume = value;
    }

    public long getMaxPhysicalVolumeSize() {
        return maxPhysicalVolumeSize;
    }

    public void setMaxPhysicalVolumeSize(long value) {
        this.maxPhysicalVolumeSize = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ArrayOfPhysicalVolume getPhysicalVolume() {
        return physicalVolume;
    }

    public void setPhysicalVolume(ArrayOfPhysicalVolume value) {
        this.physicalVolume = value;
    }

    public ArrayOfstring getPreexistingDisksPath() {
        return preexistingDisksPath;
    }

    public long getSourceVolumeGroupSize() {
        return sourceVolumeGroupSize;
    }

    public void setSourceVolumeGroupSize(long value) {
        this.sourceVolumeGroupSize = value;
    }

}
