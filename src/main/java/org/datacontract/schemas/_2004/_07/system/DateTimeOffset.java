/*
 * JAXB holder for a date-time plus a separate UTC offset in minutes, with plain get/set pairs for
 * both.
 */
package org.datacontract.schemas._2004._07.system;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DateTimeOffset", propOrder = {
    "dateTime",
    "offsetMinutes"
})
public class DateTimeOffset {

    protected XMLGregorianCalendar dateTime;
    // A short is wide enough for any minute offset; for example, +05:30 is stored as 330 and
    // -08:00 as -480.
    protected short offsetMinutes;

    public XMLGregorianCalendar getDateTime() {
        return dateTime;
    }

    public void setDateTime(XMLGregorianCalendar value) {
        this.dateTime = value;
    }

    public short getOffsetMinutes() {
        return offsetMinutes;
    }

    public void setOffsetMinutes(short value) {
        this.offsetMinutes = value;
    }

}
