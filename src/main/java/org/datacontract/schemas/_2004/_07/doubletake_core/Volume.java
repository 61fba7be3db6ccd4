/*
 * Describes a storage volume as bound by JAXB. It holds name, label, path and metadata text, the
 * file-system format, a DriveType from the system package, a system-drive flag and two long sizes.
 * Every field has a getter and setter, and with field access JAXB reads and writes the fields
 * directly in the propOrder sequence.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.datacontract.schemas._2004._07.system.DriveType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Volume", propOrder = {
    "availableFreeSpace",
    "driveFormat",
    "driveType",
    "isSystemDrive",
    "label",
    "metadata",
    "name",
    "path",
    "totalSize",
    "volumeType"
})
public class Volume {

    // availableFreeSpace and totalSize are longs that default to 0. Nothing here checks that free
    // space stays at or below total size. A reading of 0 free of 0 total can therefore mean absent
    // data as well as an empty volume.
    protected long availableFreeSpace;
    protected String driveFormat;
    protected DriveType driveType;
    protected boolean isSystemDrive;
    protected String label;
    protected String metadata;
    protected String name;
    protected String path;
    protected long totalSize;
    // volumeType is plain text, unlike driveType, so any string passes through without a check.
    protected String volumeType;

    public long getAvailableFreeSpace() {
        return availableFreeSpace;
    }

    public void setAvailableFreeSpace(long value) {
        this.availableFreeSpace = value;
    }

    public String getDriveFormat() {
        return driveFormat;
    }

    public void setDriveFormat(String value) {
        this.driveFormat = value;
    }

    public DriveType getDriveType() {
        return driveType;
    }

    public void setDriveType(DriveType value) {
        this.driveType = value;
    }

    public boolean isIsSystemDrive() {
        return isSystemDrive;
    }

    public void setIsSystemDrive(boolean value) {
        this.isSystemDrive = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String value) {
        this.metadata = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long value) {
        this.totalSize = value;
    }

    public String getVolumeType() {
        return volumeType;
    }

    public void setVolumeType(String value) {
        this.volumeType = value;
    }

}
