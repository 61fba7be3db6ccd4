/*
 * Classifies property types into simple values and collections, with one static predicate for
 * each; a type that matches neither is left to the caller to treat as a composite.
 */
package com.selretec.uvra.util;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Sorts property types for the contract comparison: simple values compare with equals, collections
 * element by element, and everything else property by property.
 */
public class Classes {

    private Classes() {
    }

    /**
     * Primitives, their wrappers and other numbers, strings, enums, dates, calendars, durations and
     * UUIDs.
     */
    public static boolean isSimpleType(Class<?> type) {
        // Subtype checks widen each case: BigDecimal passes through Number, StringBuilder through
        // CharSequence and GregorianCalendar through Calendar. Primitive classes such as int.class
        // pass on the first test.
        return type.isPrimitive()
                || Number.class.isAssignableFrom(type)
                || type == Boolean.class
                || type == Character.class
                || CharSequence.class.isAssignableFrom(type)
                || type.isEnum()
                || Date.class.isAssignableFrom(type)
                || Calendar.class.isAssignableFrom(type)
                || XMLGregorianCalendar.class.isAssignableFrom(type)
                || Duration.class.isAssignableFrom(type)
                || type == UUID.class;
    }

    /**
     * Maps and arrays are not Collections, so both return false.
     */
    public static boolean isCollectionType(Class<?> type) {
        return Collection.class.isAssignableFrom(type);
    }
}
