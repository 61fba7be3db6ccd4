/*
 * Describes one logical volume by name and size, adding these two fields to what it inherits from
 * VolumeOptions. JAXB writes the inherited content first, then logicalVolumeName and size. Because
 * size is a primitive long, an unset volume reports 0.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogicalVolume", propOrder = {
    "logicalVolumeName",
    "size"
})
public class LogicalVolume extends VolumeOptions {

    protected String logicalVolumeName;
    protected long size;

    public String getLogicalVolumeName() {
        return logicalVolumeName;
    }

    public void setLogicalVolumeName(String value) {
        this.logicalVolumeName = value;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long value) {
        this.size = value;
    }

}
