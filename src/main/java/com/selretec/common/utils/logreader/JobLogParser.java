/*
 * Turns job log lines into LogMessage objects, one line at a time. The parser remembers the last
 * record it made, so that the lines that follow can be appended to it. That makes an instance
 * stateful: it must see one log's lines in order. Every record gets the source given to the
 * constructor.
 */
package com.selretec.common.utils.logreader;

import com.doubletake.common.contract.LogMessage;
import com.selretec.common.utils.XMLGregorianCalendarConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Parses job logs as the job logging manager writes them: a record begins with a line
 * "<ISO-8601 time with offset> <level> <message>"; the lines that follow it up to the next
 * record (stack traces, multi-line messages) belong to it.
 */
public class JobLogParser implements LogParser {
    /**
     * Group 1 is the time, with milliseconds and a Z or a ±hh:mm offset, group 2 is the level, and
     * group 3 is the rest of the line.
     */
    private static final Pattern RECORD = Pattern.compile("^(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}(?:Z|[+-]\\d\\d:\\d\\d)) (\\S+) (.*)$");
    private static final DateTimeFormatter TIME_FORMAT = ISODateTimeFormat.dateTimeParser();

    private final String source;
    private LogMessage last;

    public JobLogParser(String source) {
        this.source = source;
    }

    @Override
    public LogMessage parseLine(String line) {
        Matcher matcher = RECORD.matcher(line);
        if (!matcher.matches()) {
            // Lines that come before the first record have nothing to attach to and are dropped.
            if (last != null) {
                last.setMessage(last.getMessage() + "\n" + line);
            }
            return null;
        }
        LogMessage message = new LogMessage();
        message.setTimeStamp(XMLGregorianCalendarConverter.asXMLGregorianCalendar(
                TIME_FORMAT.parseDateTime(matcher.group(1)).toDate()));
        message.setSource(source);
        message.setMessage(matcher.group(3));
        // Kept so that the following lines can extend this message even after the caller has
        // received it.
        last = message;
        return message;
    }
}
