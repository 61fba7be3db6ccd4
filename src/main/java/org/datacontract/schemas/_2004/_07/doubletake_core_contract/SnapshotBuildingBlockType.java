/*
 * Enumerates the building-block kinds a snapshot can use, of which VSPHERE is the only one, and
 * maps each to its XML text.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SnapshotBuildingBlockType")
@XmlEnum
public enum SnapshotBuildingBlockType {

    @XmlEnumValue("Vsphere")
    VSPHERE("Vsphere");

    private final String value;

    SnapshotBuildingBlockType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Looks up the constant whose text equals v exactly, with case counting: "Vsphere" returns
     * VSPHERE, while "vsphere" or null throws IllegalArgumentException.
     */
    public static SnapshotBuildingBlockType fromValue(String v) {
        for (SnapshotBuildingBlockType c: SnapshotBuildingBlockType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
