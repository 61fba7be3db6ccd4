/*
 * Serializable JAXB holder for a job's system-state settings: a WAN failover flag, a NIC mapping
 * wrapper, reserved addresses on the source and target side, and a staging folder. JAXB binds the
 * five fields directly in the alphabetical propOrder. Each setter stores its argument and each
 * getter returns that same reference, so nothing is copied or checked. It is the only type here
 * that also implements Serializable, so it can pass through Java serialization as well as XML.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfFullServerNicMappings;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemStateOptions", propOrder = {
    "isWanFailover",
    "nicMappings",
    "sourceReservedAddress",
    "stagingFolder",
    "targetReservedAddress"
})
public class SystemStateOptions implements Serializable {

    // Fixed at 1 so the stream version does not follow the class shape; older streams still load
    // after fields are added, and the new fields take their default values.
    private final static long serialVersionUID = 1L;
    // Primitive, so it reads false until set and can never be null; unlike the reference fields,
    // it is always present when marshalled.
    protected boolean isWanFailover;
    // Wrapper object, null until set; the getter returns the shared instance, so a caller that
    // changes its contents changes this object as well.
    protected ArrayOfFullServerNicMappings nicMappings;
    protected String sourceReservedAddress;
    protected String stagingFolder;
    protected String targetReservedAddress;

    // The doubled "is" comes from the bean rule applied to a property that is itself named
    // IsWanFailover; with field access, JAXB does not use this name.
    public boolean isIsWanFailover() {
        return isWanFailover;
    }

    public void setIsWanFailover(boolean value) {
        this.isWanFailover = value;
    }

    public ArrayOfFullServerNicMappings getNicMappings() {
        return nicMappings;
    }

    public void setNicMappings(ArrayOfFullServerNicMappings value) {
        this.nicMappings = value;
    }

    public String getSourceReservedAddress() {
        return sourceReservedAddress;
    }

    public void setSourceReservedAddress(String value) {
        this.sourceReservedAddress = value;
    }

    public String getStagingFolder() {
        return stagingFolder;
    }

    public void setStagingFolder(String value) {
        this.stagingFolder = value;
    }

    public String getTargetReservedAddress() {
        return targetReservedAddress;
    }

    public void setTargetReservedAddress(String value) {
        this.targetReservedAddress = value;
    }

}
