/*
 * Qualification results for one volume: owner node name, disk size, drive letter, free space,
 * maximum file size, provisioned space and URL. It is filled through setters only, so Java code
 * here builds these results but does not read them back.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VolumeQualificationResults", propOrder = {
    "currentOwnerNodeName",
    "diskSize",
    "driveLetter",
    "freeSpace",
    "maxFileSize",
    "provisionedSpace",
    "url"
})
public class VolumeQualificationResults {

    protected String currentOwnerNodeName;
    // The four size fields are primitive longs with no unit given in code; an unset value reads 0,
    // so a volume whose free space was never reported looks the same as a full one.
    protected long diskSize;
    protected String driveLetter;
    protected long freeSpace;
    protected long maxFileSize;
    protected long provisionedSpace;
    protected String url;

    public void setCurrentOwnerNodeName(String value) {
        this.currentOwnerNodeName = value;
    }

    public void setDiskSize(long value) {
        this.diskSize = value;
    }

    public void setDriveLetter(String value) {
        this.driveLetter = value;
    }

    public void setFreeSpace(long value) {
        this.freeSpace = value;
    }

    public void setMaxFileSize(long value) {
        this.maxFileSize = value;
    }

    public void setProvisionedSpace(long value) {
        this.provisionedSpace = value;
    }

    public void setUrl(String value) {
        this.url = value;
    }

}
