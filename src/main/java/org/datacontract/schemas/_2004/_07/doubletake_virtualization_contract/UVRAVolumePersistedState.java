/*
 * Saved SCSI placement of one replicated volume: bus and unit number on the appliance, bus and
 * unit number on the replica VM, the source iSCSI unit number, the drive name and a system-drive
 * flag. Every value goes through plain get/set pairs. JAXB binds the fields in alphabetical
 * propOrder, and ArrayOfUVRAVolumePersistedState holds a list of these records.
 */
package org.datacontract.schemas._2004._07.doubletake_virtualization_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UVRAVolumePersistedState", propOrder = {
    "applianceSCSIBus",
    "applianceSCSIUnitNumber",
    "driveName",
    "isSystemDrive",
    "replicaVmSCSIBus",
    "replicaVmSCSIUnitNumber",
    "sourceISCSIUnitNumber"
})
public class UVRAVolumePersistedState {

    // All five numeric fields are primitive ints with no range check; an unset value reads 0,
    // which cannot be told apart from an explicit bus or unit 0.
    protected int applianceSCSIBus;
    protected int applianceSCSIUnitNumber;
    protected String driveName;
    // Primitive boolean, false unless set, so a record built without calling the setter describes
    // a non-system drive.
    protected boolean isSystemDrive;
    protected int replicaVmSCSIBus;
    protected int replicaVmSCSIUnitNumber;
    protected int sourceISCSIUnitNumber;

    public int getApplianceSCSIBus() {
        return applianceSCSIBus;
    }

    public void setApplianceSCSIBus(int value) {
        this.applianceSCSIBus = value;
    }

    public int getApplianceSCSIUnitNumber() {
        return applianceSCSIUnitNumber;
    }

    public void setApplianceSCSIUnitNumber(int value) {
        this.applianceSCSIUnitNumber = value;
    }

    public String getDriveName() {
        return driveName;
    }

    public void setDriveName(String value) {
        this.driveName = value;
    }

    // The doubled "is" follows the bean naming for a property named IsSystemDrive; field access
    // means JAXB ignores it.
    public boolean isIsSystemDrive() {
        return isSystemDrive;
    }

    public void setIsSystemDrive(boolean value) {
        this.isSystemDrive = value;
    }

    public int getReplicaVmSCSIBus() {
        return replicaVmSCSIBus;
    }

    public void setReplicaVmSCSIBus(int value) {
        this.replicaVmSCSIBus = value;
    }

    public int getReplicaVmSCSIUnitNumber() {
        return replicaVmSCSIUnitNumber;
    }

    public void setReplicaVmSCSIUnitNumber(int value) {
        this.replicaVmSCSIUnitNumber = value;
    }

    public int getSourceISCSIUnitNumber() {
        return sourceISCSIUnitNumber;
    }

    public void setSourceISCSIUnitNumber(int value) {
        this.sourceISCSIUnitNumber = value;
    }

}
