/*
 * Holds product details as bound by JAXB: activation status, machine name, name, unique id, and
 * two ProductVersion values, one for the product and one for managementServiceVersion. Access is
 * by field, so managementServiceVersion and name are read from the XML and written back to it even
 * though the class offers only setters for them.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductInfo", propOrder = {
    "activationStatus",
    "machineName",
    "managementServiceVersion",
    "name",
    "uniqueId",
    "version"
})
public class ProductInfo {

    // Every reference field defaults to null, so a missing element in the XML shows up as null
    // rather than as an empty value.
    protected ActivationStatus activationStatus;
    protected String machineName;
    protected ProductVersion managementServiceVersion;
    protected String name;
    protected String uniqueId;
    protected ProductVersion version;

    public ActivationStatus getActivationStatus() {
        return activationStatus;
    }

    public void setActivationStatus(ActivationStatus value) {
        this.activationStatus = value;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String value) {
        this.machineName = value;
    }

    public void setManagementServiceVersion(ProductVersion value) {
        this.managementServiceVersion = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String value) {
        this.uniqueId = value;
    }

    public ProductVersion getVersion() {
        return version;
    }

    public void setVersion(ProductVersion value) {
        this.version = value;
    }

}
