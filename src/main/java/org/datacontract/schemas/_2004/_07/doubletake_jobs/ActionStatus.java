/*
 * Lists the states of a job action (RUNNING, COMPLETED or FAULTED) together with the XML text of
 * each.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ActionStatus")
@XmlEnum
public enum ActionStatus {
    @XmlEnumValue("Running")
    RUNNING("Running"),
    @XmlEnumValue("Completed")
    COMPLETED("Completed"),
    @XmlEnumValue("Faulted")
    FAULTED("Faulted");

    private final String value;

    ActionStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Returns the constant whose text equals v exactly: "Faulted" gives FAULTED, while an unknown
     * string or null throws IllegalArgumentException.
     */
    public static ActionStatus fromValue(String v) {
        for (ActionStatus c: ActionStatus.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
