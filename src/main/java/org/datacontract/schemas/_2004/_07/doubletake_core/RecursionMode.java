/*
 * Binds the XML strings Recursive and NonRecursive to enum constants; value() returns the wire
 * text.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RecursionMode")
@XmlEnum
public enum RecursionMode {

    @XmlEnumValue("Recursive")
    RECURSIVE("Recursive"),
    @XmlEnumValue("NonRecursive")
    NON_RECURSIVE("NonRecursive");

    private final String value;

    RecursionMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the wire text exactly and case-sensitively, so the constant name NON_RECURSIVE is
     * not accepted, and any unmatched or null input throws IllegalArgumentException.
     */
    public static RecursionMode fromValue(String v) {
        for (RecursionMode c: RecursionMode.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
