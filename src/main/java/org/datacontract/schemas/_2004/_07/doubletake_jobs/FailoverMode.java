/*
 * Maps the XML literals "Live" and "Test" to Java constants and back.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FailoverMode")
@XmlEnum
public enum FailoverMode {
    @XmlEnumValue("Live")
    LIVE("Live"),
    @XmlEnumValue("Test")
    TEST("Test");

    private final String value;

    FailoverMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Loops over the constants and returns the first whose literal equals v exactly; "Test" gives
     * TEST, while "test", any unknown text and null all throw IllegalArgumentException.
     */
    public static FailoverMode fromValue(String v) {
        for (FailoverMode c: FailoverMode.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
