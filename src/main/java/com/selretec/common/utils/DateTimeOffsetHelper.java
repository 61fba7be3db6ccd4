/*
 * All arithmetic goes through epoch milliseconds: inputs become milliseconds, are combined, and go
 * back out through fromMillis or fromDurationMillis. Durations are measured against a UTC
 * calendar, so each day in a duration counts as exactly 24 hours.
 */
package com.selretec.common.utils;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;

import org.datacontract.schemas._2004._07.system.DateTimeOffset;

import com.microsoft.schemas._2003._10.serialization.Duration;

/**
 * A DateTimeOffset holds the instant as a calendar in UTC and, in offsetMinutes, the offset of
 * the local time zone at that instant.
 */
public class DateTimeOffsetHelper {
    private DateTimeOffsetHelper() {
    }

    public static DateTimeOffset getDateTimeOffsetNow() {
        return fromMillis(System.currentTimeMillis());
    }

    public static DateTimeOffset toDateTimeOffset(XMLGregorianCalendar calendar) {
        return fromMillis(toMillis(calendar));
    }

    public static DateTimeOffset add(DateTimeOffset start, Duration duration) {
        return fromMillis(toMillis(start.getDateTime()) + toMillis(duration));
    }

    /**
     * The time from start until now.
     */
    public static Duration calcDurationNow(DateTimeOffset start) {
        return fromDurationMillis(System.currentTimeMillis() - toMillis(start.getDateTime()));
    }

    /**
     * Seconds that have passed since start plus allowed: negative while that moment is still
     * ahead, positive once it is past.
     */
    public static long compareNow(DateTimeOffset start, Duration allowed) {
        long deadline = toMillis(start.getDateTime()) + toMillis(allowed);
        // Whole seconds, truncated toward zero: 1.9 s past the deadline gives 1, and 1.9 s before
        // it gives -1.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - deadline);
    }

    public static long toSeconds(DateTimeOffset dateTimeOffset) {
        return TimeUnit.MILLISECONDS.toSeconds(toMillis(dateTimeOffset.getDateTime()));
    }

    /**
     * A duration of the given hours, minutes and seconds; a negative total gives a negative
     * duration.
     */
    public static Duration getDurationTime(int hours, int minutes, int seconds) {
        // The total is computed in long, so large hour counts do not overflow int: 1 h 2 min 3 s
        // gives 3723 s, which is 3723000 ms.
        return fromDurationMillis(TimeUnit.SECONDS.toMillis((hours * 60L + minutes) * 60L + seconds));
    }

    private static DateTimeOffset fromMillis(long millis) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(millis);
        DateTimeOffset result = new DateTimeOffset();
        result.setDateTime(XMLGregorianCalendarConverter.getDatatypeFactory().newXMLGregorianCalendar(utc));
        // The offset comes from the default time zone at that instant, so daylight saving is
        // included. A zone at UTC+2 gives 7200000 ms, which is stored as 120.
        result.setOffsetMinutes((short) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getDefault().getOffset(millis)));
        return result;
    }

    private static long toMillis(XMLGregorianCalendar calendar) {
        return calendar.toGregorianCalendar().getTimeInMillis();
    }

    private static long toMillis(Duration duration) {
        // getTimeInMillis adds the duration to the given calendar, here the current time in UTC,
        // and returns the difference in milliseconds.
        return duration.getValue().getTimeInMillis(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
    }

    private static Duration fromDurationMillis(long millis) {
        Duration result = new Duration();
        // newDurationDayTime splits the milliseconds into days, hours, minutes and seconds, and
        // marks a negative value with a negative sign.
        result.setValue(XMLGregorianCalendarConverter.getDatatypeFactory().newDurationDayTime(millis));
        return result;
    }
}
