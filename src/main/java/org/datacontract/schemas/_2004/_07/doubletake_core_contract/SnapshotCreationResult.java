/*
 * Records the outcome of creating a snapshot, UNKNOWN or GOOD, along with the XML text for each.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SnapshotCreationResult")
@XmlEnum
public enum SnapshotCreationResult {

    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown"),
    @XmlEnumValue("Good")
    GOOD("Good");

    private final String value;

    SnapshotCreationResult(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose text matches v exactly:
     * "Good" gives GOOD, while "good" or null throws IllegalArgumentException.
     */
    public static SnapshotCreationResult fromValue(String v) {
        for (SnapshotCreationResult c: SnapshotCreationResult.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
