/*
 * Enum for four activity states, each tied to its exact XML text through XmlEnumValue; value() and
 * fromValue convert between constant and text.
 */
package tasks.common.doubletake;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ActivityCompletionStatus")
@XmlEnum
public enum ActivityCompletionStatus {
    @XmlEnumValue("Pending")
    PENDING("Pending"),
    @XmlEnumValue("Running")
    RUNNING("Running"),
    @XmlEnumValue("Completed")
    COMPLETED("Completed"),
    @XmlEnumValue("Faulted")
    FAULTED("Faulted");

    private final String value;

    ActivityCompletionStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Does a linear, case-sensitive scan. "Completed" returns COMPLETED, while "completed" or null
     * throws IllegalArgumentException, with the input as the message.
     */
    public static ActivityCompletionStatus fromValue(String v) {
        for (ActivityCompletionStatus c: ActivityCompletionStatus.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
