/*
 * Enum for the four verification states, each tied to the exact XML text that JAXB reads and
 * writes through its XmlEnumValue. The constructor keeps that same text in value, so value() and
 * fromValue give Java code the same mapping by hand.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "VerificationStatus")
@XmlEnum
public enum VerificationStatus {
    @XmlEnumValue("InProgress")
    IN_PROGRESS("InProgress"),
    @XmlEnumValue("Success")
    SUCCESS("Success"),
    @XmlEnumValue("Warning")
    WARNING("Warning"),
    @XmlEnumValue("Error")
    ERROR("Error");

    private final String value;

    VerificationStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Does a linear scan of the four constants with an exact, case-sensitive match. "Warning"
     * returns WARNING, but "warning" throws IllegalArgumentException carrying the input as its
     * message. Null matches nothing and throws with a null message.
     */
    public static VerificationStatus fromValue(String v) {
        for (VerificationStatus c: VerificationStatus.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
