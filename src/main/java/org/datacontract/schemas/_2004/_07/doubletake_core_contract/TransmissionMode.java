/*
 * Enumerates the transmission modes of a connection (UNKNOWN, STARTED, STOPPED, PAUSED, SCHEDULED
 * and ERROR), each tied to its XML text. CoreConnectionDetails holds one of these.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TransmissionMode")
@XmlEnum
public enum TransmissionMode {

    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown"),
    @XmlEnumValue("Started")
    STARTED("Started"),
    @XmlEnumValue("Stopped")
    STOPPED("Stopped"),
    @XmlEnumValue("Paused")
    PAUSED("Paused"),
    @XmlEnumValue("Scheduled")
    SCHEDULED("Scheduled"),
    @XmlEnumValue("Error")
    ERROR("Error");

    private final String value;

    TransmissionMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches v against each constant's text exactly: "Paused" yields PAUSED, whereas "PAUSED" or
     * null throws IllegalArgumentException.
     */
    public static TransmissionMode fromValue(String v) {
        for (TransmissionMode c: TransmissionMode.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
