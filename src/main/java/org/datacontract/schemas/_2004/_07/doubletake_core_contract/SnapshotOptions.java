/*
 * Collects the connection and identity details shared by snapshot operations: host address,
 * domain, login, password and port, an image id, a job Guid and the building-block type. The
 * create, delete, list, mount and revert option classes each hold one of these as commonOptions.
 * Fields are bound directly, so serialization bypasses the accessors.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import com.microsoft.schemas._2003._10.serialization.Guid;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnapshotOptions", propOrder = {
    "hostAddress",
    "hostDomain",
    "hostLogin",
    "hostPassword",
    "hostPort",
    "imageId",
    "jobId",
    "type"
})
public class SnapshotOptions {

    protected String hostAddress;
    protected String hostDomain;
    protected String hostLogin;
    protected String hostPassword;
    // hostPort is a primitive int, so an unset port reads as 0 rather than null. Neither hostPort
    // nor hostAddress has a setter, so both come from unmarshalling.
    protected int hostPort;
    protected String imageId;
    protected Guid jobId;
    protected SnapshotBuildingBlockType type;

    public String getHostAddress() {
        return hostAddress;
    }

    public String getHostDomain() {
        return hostDomain;
    }

    public void setHostDomain(String value) {
        this.hostDomain = value;
    }

    public String getHostLogin() {
        return hostLogin;
    }

    public void setHostLogin(String value) {
        this.hostLogin = value;
    }

    public String getHostPassword() {
        return hostPassword;
    }

    public void setHostPassword(String value) {
        this.hostPassword = value;
    }

    public int getHostPort() {
        return hostPort;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String value) {
        this.imageId = value;
    }

    public Guid getJobId() {
        return jobId;
    }

    public SnapshotBuildingBlockType getType() {
        return type;
    }

    public void setType(SnapshotBuildingBlockType value) {
        this.type = value;
    }

}
