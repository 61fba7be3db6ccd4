/*
 * Plain JAXB bean for one log entry: a timestamp, a source and a message text, bound through field
 * access.
 */
package com.doubletake.common.contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * propOrder fixes the XML element order as timeStamp, source, message, whatever order the Java
 * fields are declared in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessage", propOrder = {
    "timeStamp",
    "source",
    "message"
})
public class LogMessage {

    protected XMLGregorianCalendar timeStamp;
    protected String source;
    protected String message;

    public XMLGregorianCalendar getTimeStamp() {
        return timeStamp;
    }

    // Setters here store any value, null included, with no check; a null field is simply left out
    // when marshalled.
    public void setTimeStamp(XMLGregorianCalendar value) {
        this.timeStamp = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        this.source = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

}
