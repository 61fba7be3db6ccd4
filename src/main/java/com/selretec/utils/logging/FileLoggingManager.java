/*
 * Gives each job id its own java.util.logging Logger that appends formatted lines to a file in the
 * log directory, and hands it out wrapped as a Commons Logging Log. createLog and closeLog share
 * the map of open loggers and are synchronized on the one instance, so opening, replacing and
 * closing a job's log never interleave.
 */
package com.selretec.utils.logging;

import com.selretec.annotations.Logs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Jdk14Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Job logs in the log directory. Each record is one line "<ISO-8601 time with offset> <level>
 * <message>", followed by the stack trace lines of its exception, if any.
 */
@Singleton
public class FileLoggingManager implements ILoggingManager {
    private static final Log log = LoggingManager.getStaticLogger(FileLoggingManager.class);
    private static final DateTimeFormatter TIME_FORMAT = ISODateTimeFormat.dateTime();
    /**
     * The line uses the record's raw message, with no parameter substitution;
     * ISODateTimeFormat.dateTime prints milliseconds and the offset of the default time zone.
     */
    private static final Formatter LINE_FORMAT = new Formatter() {
        @Override
        public String format(LogRecord record) {
            StringBuilder line = new StringBuilder();
            line.append(TIME_FORMAT.print(record.getMillis())).append(' ')
                    .append(record.getLevel().getName()).append(' ')
                    .append(record.getMessage()).append('\n');
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append(trace);
            }
            return line.toString();
        }
    };

    private final File logDirectory;
    /**
     * The map keeps each open Logger strongly reachable, because java.util.logging holds named
     * loggers only weakly and the returned Jdk14Logger looks its logger up again by name.
     */
    private final Map<String, Logger> loggers = new HashMap<String, Logger>();

    @Inject
    public FileLoggingManager(@Logs File logDirectory) {
        this.logDirectory = logDirectory;
    }

    @Override
    public synchronized Log createLog(String fileName, String id) {
        // Logger.getLogger returns the same Logger for the same id, so without this close a
        // reopened log would gain a second handler and write every line twice.
        closeLog(id);
        logDirectory.mkdirs();
        Logger logger = Logger.getLogger(FileLoggingManager.class.getName() + "." + id);
        try {
            // The file is opened in append mode, so a log reopened under the same file name
            // continues after its earlier lines.
            StreamHandler handler = new StreamHandler(new FileOutputStream(new File(logDirectory, fileName), true), LINE_FORMAT) {
                @Override
                public synchronized void publish(LogRecord record) {
                    super.publish(record);
                    // StreamHandler buffers its output; flushing after each record puts every line
                    // in the file as soon as it is logged.
                    flush();
                }
            };
            handler.setEncoding("UTF-8");
            logger.addHandler(handler);
            // Job lines go only to the job's file and not also to the service log.
            logger.setUseParentHandlers(false);
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            // With no handler added, records go up to the parent handlers instead of being lost;
            // the logger is still registered below so closeLog finds it.
            logger.setUseParentHandlers(true);
            log.error("Cannot open job log " + fileName + ", the job logs to the service log: " + e.getMessage());
        }
        loggers.put(id, logger);
        return new Jdk14Logger(logger.getName());
    }

    @Override
    public synchronized void closeLog(String id) {
        Logger logger = loggers.remove(id);
        if (logger != null) {
            // Closing each handler closes its file stream; the Logger itself stays known to
            // java.util.logging and is reused by the next createLog for the same id.
            for (Handler handler : logger.getHandlers()) {
                logger.removeHandler(handler);
                handler.close();
            }
        }
    }
}
