/*
 * Reports one detailed state entry: a Health value, a message id and the format parameters that
 * belong to that message. JAXB maps the three fields in order, and the accessors only read or
 * replace them.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedLowLevelState", propOrder = {
    "health",
    "messageId",
    "messageIdFormatParameters"
})
public class ExtendedLowLevelState {

    protected Health health;
    protected String messageId;
    // Stored as a list separate from messageId; nothing in this class combines the two or checks
    // how many parameters there are.
    protected ArrayOfstring messageIdFormatParameters;

    public Health getHealth() {
        return health;
    }

    public void setHealth(Health value) {
        this.health = value;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String value) {
        this.messageId = value;
    }

    public ArrayOfstring getMessageIdFormatParameters() {
        return messageIdFormatParameters;
    }

    public void setMessageIdFormatParameters(ArrayOfstring value) {
        this.messageIdFormatParameters = value;
    }

}
