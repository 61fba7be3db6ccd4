/*
 * Turns a Date into an XMLGregorianCalendar with one DatatypeFactory that is created when the
 * class loads and shared by every call.
 */
package com.selretec.common.utils;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XMLGregorianCalendarConverter {
    private static final DatatypeFactory DATATYPE_FACTORY;

    static {
        try {
            // If this fails, loading the class fails with ExceptionInInitializerError, and every
            // use of the class fails after that.
            DATATYPE_FACTORY = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private XMLGregorianCalendarConverter() {
    }

    /**
     * Gives the rest of this package access to the shared factory.
     */
    static DatatypeFactory getDatatypeFactory() {
        return DATATYPE_FACTORY;
    }

    /**
     * The calendar in this host's time zone; null gives null.
     */
    public static XMLGregorianCalendar asXMLGregorianCalendar(Date date) {
        if (date == null) {
            return null;
        }
        // A default GregorianCalendar takes the host's default time zone, so the result carries
        // that zone's offset.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return DATATYPE_FACTORY.newXMLGregorianCalendar(calendar);
    }
}
