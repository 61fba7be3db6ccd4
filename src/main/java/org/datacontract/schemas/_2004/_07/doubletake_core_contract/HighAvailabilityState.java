/*
 * Enumerates the high-availability phases: None, then failover monitoring, required and occurring,
 * then the failback states, plus Illegal. Each constant carries its XML text. fromValue walks
 * values() in declaration order and returns the first exact match, so "FailoverRequired" yields
 * FAILOVER_REQUIRED and any unlisted text throws IllegalArgumentException.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "HighAvailabilityState")
@XmlEnum
public enum HighAvailabilityState {

    @XmlEnumValue("None")
    NONE("None"),
    @XmlEnumValue("FailoverMonitoring")
    FAILOVER_MONITORING("FailoverMonitoring"),
    @XmlEnumValue("FailoverRequired")
    FAILOVER_REQUIRED("FailoverRequired"),
    @XmlEnumValue("FailoverOccurring")
    FAILOVER_OCCURRING("FailoverOccurring"),
    @XmlEnumValue("FailbackRequired")
    FAILBACK_REQUIRED("FailbackRequired"),
    @XmlEnumValue("FailbackOccurring")
    FAILBACK_OCCURRING("FailbackOccurring"),
    @XmlEnumValue("FailbackRemonitor")
    FAILBACK_REMONITOR("FailbackRemonitor"),
    /**
     * Illegal is an ordinary constant that fromValue can return, not an error raised by the
     * lookup.
     */
    @XmlEnumValue("Illegal")
    ILLEGAL("Illegal");

    private final String value;

    HighAvailabilityState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static HighAvailabilityState fromValue(String v) {
        for (HighAvailabilityState c: HighAvailabilityState.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
