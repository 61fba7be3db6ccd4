/*
 * Lists why a snapshot was created, with MANUAL as the only reason, and converts between each
 * constant and its XML text.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SnapshotCreationReason")
@XmlEnum
public enum SnapshotCreationReason {

    @XmlEnumValue("Manual")
    MANUAL("Manual");

    private final String value;

    SnapshotCreationReason(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Returns the constant whose text equals v; any other string, including null, raises
     * IllegalArgumentException carrying v.
     */
    public static SnapshotCreationReason fromValue(String v) {
        for (SnapshotCreationReason c: SnapshotCreationReason.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
