/*
 * Lists the Pause, Resume and Stop commands and maps each to its XML text. fromValue matches
 * exactly, so "pause" or an unknown string throws IllegalArgumentException, and null throws too
 * because no constant's text equals null.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ControlOperation")
@XmlEnum
public enum ControlOperation {

    @XmlEnumValue("Pause")
    PAUSE("Pause"),
    @XmlEnumValue("Resume")
    RESUME("Resume"),
    @XmlEnumValue("Stop")
    STOP("Stop");

    private final String value;

    ControlOperation(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ControlOperation fromValue(String v) {
        for (ControlOperation c: ControlOperation.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
