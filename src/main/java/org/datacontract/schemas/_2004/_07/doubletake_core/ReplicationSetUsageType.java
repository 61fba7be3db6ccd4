/*
 * Binds the XML strings Normal and SystemState to enum constants, keeping the wire text separate
 * from the constant names NORMAL and SYSTEM_STATE.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ReplicationSetUsageType")
@XmlEnum
public enum ReplicationSetUsageType {

    @XmlEnumValue("Normal")
    NORMAL("Normal"),
    @XmlEnumValue("SystemState")
    SYSTEM_STATE("SystemState");

    private final String value;

    ReplicationSetUsageType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans both constants in declaration order and returns the first whose text equals v. No
     * match, including null, throws IllegalArgumentException.
     */
    public static ReplicationSetUsageType fromValue(String v) {
        for (ReplicationSetUsageType c: ReplicationSetUsageType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
