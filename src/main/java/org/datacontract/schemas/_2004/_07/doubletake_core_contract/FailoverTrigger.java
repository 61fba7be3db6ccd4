/*
 * Defines the failover triggers, of which only AllAddressesFail exists. fromValue returns
 * ALL_ADDRESSES_FAIL for that exact text and throws IllegalArgumentException for anything else,
 * including null. Adding a trigger needs both a constant and its @XmlEnumValue text.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FailoverTrigger")
@XmlEnum
public enum FailoverTrigger {

    @XmlEnumValue("AllAddressesFail")
    ALL_ADDRESSES_FAIL("AllAddressesFail");

    private final String value;

    FailoverTrigger(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static FailoverTrigger fromValue(String v) {
        for (FailoverTrigger c: FailoverTrigger.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
