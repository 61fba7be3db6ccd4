/*
 * Enumerates the states a mirror can report: Unknown, Stopped, Mirror, Calculating, RepsetVerify,
 * RemoveOrphans, Restore, Transmitting, Pause and Idle. fromValue compares the given text with
 * each constant's value in turn and returns the match, so "RepsetVerify" yields REPSET_VERIFY
 * while "Paused" throws IllegalArgumentException. Unknown is an ordinary constant, not a fallback
 * for unmatched text.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MirrorState")
@XmlEnum
public enum MirrorState {

    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown"),
    @XmlEnumValue("Stopped")
    STOPPED("Stopped"),
    @XmlEnumValue("Mirror")
    MIRROR("Mirror"),
    @XmlEnumValue("Calculating")
    CALCULATING("Calculating"),
    @XmlEnumValue("RepsetVerify")
    REPSET_VERIFY("RepsetVerify"),
    @XmlEnumValue("RemoveOrphans")
    REMOVE_ORPHANS("RemoveOrphans"),
    @XmlEnumValue("Restore")
    RESTORE("Restore"),
    @XmlEnumValue("Transmitting")
    TRANSMITTING("Transmitting"),
    @XmlEnumValue("Pause")
    PAUSE("Pause"),
    @XmlEnumValue("Idle")
    IDLE("Idle");

    private final String value;

    MirrorState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static MirrorState fromValue(String v) {
        for (MirrorState c: MirrorState.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
