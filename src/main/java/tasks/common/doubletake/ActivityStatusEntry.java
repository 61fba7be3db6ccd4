/*
 * JAXB holder for one activity status record: duration, message ID, message format parameters,
 * requester user name, completion status, time stamp and activity token. Java code here can set
 * every field but read back only the status and the time stamp. JAXB binds all seven fields
 * directly in alphabetical propOrder.
 */
package tasks.common.doubletake;

import com.microsoft.schemas._2003._10.serialization.Duration;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.system.DateTimeOffset;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivityStatusEntry", propOrder = {
    "duration",
    "messageFormatParameters",
    "messageId",
    "requesterUserName",
    "status",
    "timeStamp",
    "token"
})
public class ActivityStatusEntry {

    // Uses the Duration type from the Microsoft serialization schema package, not
    // java.time.Duration.
    protected Duration duration;
    // A wrapper of strings from the Microsoft arrays schema package, stored by reference and null
    // until set.
    protected ArrayOfstring messageFormatParameters;
    protected String messageId;
    protected String requesterUserName;
    // Holds one of the four ActivityCompletionStatus constants, or null when unset.
    protected ActivityCompletionStatus status;
    // DateTimeOffset stores its offset apart from the date-time, so callers read both to place the
    // entry in time.
    protected DateTimeOffset timeStamp;
    protected ActivityToken token;

    public void setDuration(Duration value) {
        this.duration = value;
    }

    public void setMessageFormatParameters(ArrayOfstring value) {
        this.messageFormatParameters = value;
    }

    public void setMessageId(String value) {
        this.messageId = value;
    }

    public void setRequesterUserName(String value) {
        this.requesterUserName = value;
    }

    public ActivityCompletionStatus getStatus() {
        return status;
    }

    public void setStatus(ActivityCompletionStatus value) {
        this.status = value;
    }

    public DateTimeOffset getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(DateTimeOffset value) {
        this.timeStamp = value;
    }

    public void setToken(ActivityToken value) {
        this.token = value;
    }

}
