/*
 * Enumerates replication states, from Unknown and Ready through Replicating and Pending to
 * NotReplicating, OutOfMemory and Watchdog, each tied to its XML text. fromValue loops over
 * values() and returns the constant whose text equals the argument exactly, so "OutOfMemory" gives
 * OUT_OF_MEMORY. Unmatched or null input throws IllegalArgumentException with that input as its
 * message.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ReplicationState")
@XmlEnum
public enum ReplicationState {

    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown"),
    @XmlEnumValue("Ready")
    READY("Ready"),
    @XmlEnumValue("Replicating")
    REPLICATING("Replicating"),
    @XmlEnumValue("Pending")
    PENDING("Pending"),
    @XmlEnumValue("NotReplicating")
    NOT_REPLICATING("NotReplicating"),
    @XmlEnumValue("OutOfMemory")
    OUT_OF_MEMORY("OutOfMemory"),
    @XmlEnumValue("Watchdog")
    WATCHDOG("Watchdog");

    private final String value;

    ReplicationState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ReplicationState fromValue(String v) {
        for (ReplicationState c: ReplicationState.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
