/*
 * Enumerates the failover types, of which only Manual is defined.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The schema type name is qualified in the urn:jobs namespace, unlike the other types here, which
 * set no namespace of their own.
 */
@XmlType(name = "FailoverType", namespace = "urn:jobs")
@XmlEnum
public enum FailoverType {
    @XmlEnumValue("Manual")
    MANUAL("Manual");

    private final String value;

    FailoverType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Only the exact string "Manual" returns MANUAL; any other text and null throw
     * IllegalArgumentException.
     */
    public static FailoverType fromValue(String v) {
        for (FailoverType c: FailoverType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
