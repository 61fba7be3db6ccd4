/*
 * Describes a verification schedule: mirror comparison criteria, a repeat interval, an enabled
 * flag, mirror operation options and a start time. It has only setters, so callers build it and
 * JAXB marshalling reads the values back out through direct field access.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import com.microsoft.schemas._2003._10.serialization.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerifySchedule", propOrder = {
    "criteria",
    "interval",
    "isEnabled",
    "options",
    "startTime"
})
public class VerifySchedule {

    protected MirrorComparisonCriteria criteria;
    protected Duration interval;
    // isEnabled is a primitive boolean, so it marshals as false when it was never set.
    protected boolean isEnabled;
    protected MirrorOperationOptions options;
    protected XMLGregorianCalendar startTime;

    public void setCriteria(MirrorComparisonCriteria value) {
        this.criteria = value;
    }

    public void setInterval(Duration value) {
        this.interval = value;
    }

    public void setIsEnabled(boolean value) {
        this.isEnabled = value;
    }

    public void setOptions(MirrorOperationOptions value) {
        this.options = value;
    }

    public void setStartTime(XMLGregorianCalendar value) {
        this.startTime = value;
    }

}
