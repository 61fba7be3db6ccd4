/*
 * Binds the three XML strings NotLimited, Fixed and Scheduled to the enum constants that
 * BandwidthSchedule uses for its mode field.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BandwidthScheduleMode")
@XmlEnum
public enum BandwidthScheduleMode {

    @XmlEnumValue("NotLimited")
    NOT_LIMITED("NotLimited"),
    @XmlEnumValue("Fixed")
    FIXED("Fixed"),
    @XmlEnumValue("Scheduled")
    SCHEDULED("Scheduled");

    private final String value;

    BandwidthScheduleMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches by exact text, so "Fixed" gives FIXED, while "FIXED", "fixed" or null throws
     * IllegalArgumentException.
     */
    public static BandwidthScheduleMode fromValue(String v) {
        for (BandwidthScheduleMode c: BandwidthScheduleMode.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
