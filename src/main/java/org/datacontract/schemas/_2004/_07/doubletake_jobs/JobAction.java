/*
 * Records one action taken on a job: how long it took, a message id with its format parameters,
 * who asked for it, its status, when it happened and a title id. Java code fills the entries
 * through the setters, and callers can read back only the status, timestamp and title id; JAXB
 * marshals all seven fields through field access.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import com.microsoft.schemas._2003._10.serialization.Duration;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.system.DateTimeOffset;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobAction", propOrder = {
    "duration",
    "messageFormatParameters",
    "messageId",
    "requestingUserName",
    "status",
    "timestamp",
    "titleId"
})
public class JobAction {

    // Uses the serialization Duration type, not java.time, so values follow that type's own XML
    // mapping.
    protected Duration duration;
    protected ArrayOfstring messageFormatParameters;
    protected String messageId;
    protected String requestingUserName;
    protected ActionStatus status;
    // Uses the DateTimeOffset type from the system package, which is a separate type from
    // java.time.OffsetDateTime.
    protected DateTimeOffset timestamp;
    protected String titleId;

    public void setDuration(Duration value) {
        this.duration = value;
    }

    public void setMessageFormatParameters(ArrayOfstring value) {
        this.messageFormatParameters = value;
    }

    public void setMessageId(String value) {
        this.messageId = value;
    }

    public void setRequestingUserName(String value) {
        this.requestingUserName = value;
    }

    public ActionStatus getStatus() {
        return status;
    }

    public void setStatus(ActionStatus value) {
        this.status = value;
    }

    public DateTimeOffset getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTimeOffset value) {
        this.timestamp = value;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String value) {
        this.titleId = value;
    }

}
