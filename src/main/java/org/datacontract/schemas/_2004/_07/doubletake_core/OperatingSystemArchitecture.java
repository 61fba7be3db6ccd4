/*
 * Binds the XML strings x86 and x64 to enum constants; value() gives back the exact text used on
 * the wire.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OperatingSystemArchitecture")
@XmlEnum
public enum OperatingSystemArchitecture {

    @XmlEnumValue("x86")
    X_86("x86"),
    @XmlEnumValue("x64")
    X_64("x64");

    private final String value;

    OperatingSystemArchitecture(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares v against each constant's text with equals, so "X86" or null throws
     * IllegalArgumentException instead of returning a default.
     */
    public static OperatingSystemArchitecture fromValue(String v) {
        for (OperatingSystemArchitecture c: OperatingSystemArchitecture.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
