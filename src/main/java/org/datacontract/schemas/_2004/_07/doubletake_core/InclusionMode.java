/*
 * Maps the two XML strings Include and Exclude to enum constants, so JAXB reads and writes the
 * exact text held in each constant rather than the constant names.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InclusionMode")
@XmlEnum
public enum InclusionMode {

    @XmlEnumValue("Include")
    INCLUDE("Include"),
    @XmlEnumValue("Exclude")
    EXCLUDE("Exclude");

    private final String value;

    InclusionMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The search is linear and case-sensitive, so "include" or null matches nothing and throws
     * IllegalArgumentException carrying the input.
     */
    public static InclusionMode fromValue(String v) {
        for (InclusionMode c: InclusionMode.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
