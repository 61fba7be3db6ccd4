/*
 * Holds a list of LogMessage entries that JAXB binds to the ArrayOfLogMessage schema type, one
 * element per message; the list has no setter.
 */
package com.doubletake.common.contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfLogMessage", propOrder = {
    "logMessage"
})
public class ArrayOfLogMessage {

    protected List<LogMessage> logMessage;

    // Creates the list on the first call and returns the live list, never null, so callers add or
    // remove entries on it directly.
    public List<LogMessage> getLogMessage() {
        if (logMessage == null) {
            logMessage = new ArrayList<LogMessage>();
        }
        return this.logMessage;
    }

}
