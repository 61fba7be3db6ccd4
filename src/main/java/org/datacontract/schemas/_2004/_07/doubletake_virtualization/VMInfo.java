/*
 * JAXB holder that describes one VM by address, boot volume signature, display name, GUID and
 * system directory. Java code here can only set the values; JAXB reads the fields directly when
 * marshalling.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import com.microsoft.schemas._2003._10.serialization.Guid;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VMInfo", propOrder = {
    "address",
    "bootVolumeSignature",
    "displayName",
    "id",
    "systemDirectory"
})
public class VMInfo {

    protected String address;
    // The setter stores the caller's array itself, so later changes to that array show up here.
    // JAXB writes byte arrays as base64 text.
    protected byte[] bootVolumeSignature;
    protected String displayName;
    // Uses the Guid type from the Microsoft serialization schema package rather than
    // java.util.UUID.
    protected Guid id;
    protected String systemDirectory;

    public void setAddress(String value) {
        this.address = value;
    }

    public void setBootVolumeSignature(byte[] value) {
        this.bootVolumeSignature = value;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public void setId(Guid value) {
        this.id = value;
    }

    public void setSystemDirectory(String value) {
        this.systemDirectory = value;
    }

}
