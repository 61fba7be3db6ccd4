/*
 * Extends Volume with a desired size, disk controller type, provisioning type, preexisting disk
 * path and virtual disk path. XmlSeeAlso adds PhysicalVolume and LogicalVolume to any JAXB context
 * built from this class, so XML carrying those subtypes through xsi:type unmarshals to the right
 * subclass. The propOrder covers only these five fields; the inherited Volume elements come first.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core.Volume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VolumeOptions", propOrder = {
    "desiredSize",
    "diskControllerType",
    "diskProvisioningType",
    "preexistingDiskPath",
    "virtualDiskPath"
})
@XmlSeeAlso({
    // Listing these classes here is what lets JAXB know them when only VolumeOptions is named in
    // the context.
    PhysicalVolume.class,
    LogicalVolume.class
})
public class VolumeOptions extends Volume {

    // Boxed Long, so null means no size was asked for; callers must check before unboxing.
    protected Long desiredSize;
    // Controller and provisioning types are free strings, with no enum to limit the values.
    protected String diskControllerType;
    protected String diskProvisioningType;
    protected String preexistingDiskPath;
    protected String virtualDiskPath;

    public Long getDesiredSize() {
        return desiredSize;
    }

    public void setDesiredSize(Long value) {
        this.desiredSize = value;
    }

    public String getDiskControllerType() {
        return diskControllerType;
    }

    public void setDiskControllerType(String value) {
        this.diskControllerType = value;
    }

    public String getDiskProvisioningType() {
        return diskProvisioningType;
    }

    public void setDiskProvisioningType(String value) {
        this.diskProvisioningType = value;
    }

    public String getPreexistingDiskPath() {
        return preexistingDiskPath;
    }

    public void setPreexistingDiskPath(String value) {
        this.preexistingDiskPath = value;
    }

    public String getVirtualDiskPath() {
        return virtualDiskPath;
    }

    public void setVirtualDiskPath(String value) {
        this.virtualDiskPath = value;
    }

}
