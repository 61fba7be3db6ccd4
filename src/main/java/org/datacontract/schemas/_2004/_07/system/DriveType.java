/*
 * Single-constant enum tied to the XML text "Fixed", with the same value lookup as the other enums
 * in these packages.
 */
package org.datacontract.schemas._2004._07.system;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DriveType")
@XmlEnum
public enum DriveType {

    @XmlEnumValue("Fixed")
    FIXED("Fixed");

    private final String value;

    DriveType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Returns FIXED only for the exact string "Fixed"; any other text, including null or "fixed",
     * throws IllegalArgumentException.
     */
    public static DriveType fromValue(String v) {
        for (DriveType c: DriveType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
