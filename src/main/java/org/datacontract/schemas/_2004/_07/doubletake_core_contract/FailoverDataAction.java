/*
 * Names the Apply, Flush and Unknown actions and maps each to its XML text. Unknown is a real
 * constant, so fromValue("Unknown") returns it, while any text that does not match exactly,
 * including a different case, throws IllegalArgumentException carrying that text.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FailoverDataAction")
@XmlEnum
public enum FailoverDataAction {

    @XmlEnumValue("Apply")
    APPLY("Apply"),
    @XmlEnumValue("Flush")
    FLUSH("Flush"),
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown");

    private final String value;

    FailoverDataAction(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static FailoverDataAction fromValue(String v) {
        for (FailoverDataAction c: FailoverDataAction.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
