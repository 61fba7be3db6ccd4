/*
 * Maps the four health levels (Ok, Warning, Error and Unknown) between XML literals and Java
 * constants.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Health")
@XmlEnum
public enum Health {
    @XmlEnumValue("Ok")
    OK("Ok"),
    @XmlEnumValue("Warning")
    WARNING("Warning"),
    @XmlEnumValue("Error")
    ERROR("Error"),
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown");

    private final String value;

    Health(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches by exact, case-sensitive equality, so "ok" or null throws IllegalArgumentException
     * rather than returning OK or UNKNOWN.
     */
    public static Health fromValue(String v) {
        for (Health c: Health.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
