/*
 * Polls a log follower for the lines added since the last poll, parses each line into a message
 * and adds every non-null result to the collector. The three collaborators are set at construction
 * and used only by the scheduled task, and a fixed-delay schedule never overlaps one poll with the
 * next.
 */
package com.selretec.common.utils.logreader;

import com.doubletake.common.contract.LogMessage;
import com.selretec.utils.logging.LoggingManager;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

/**
 * Once a second, parses the new lines of a log into the collector.
 */
public class LogProcessor {
    private static final Log log = LoggingManager.getStaticLogger(LogProcessor.class);

    private final LogMessageCollector collector;
    private final LogParser parser;
    private final LogFollower follower;

    public LogProcessor(LogMessageCollector collector, LogParser parser, LogFollower follower) {
        this.collector = collector;
        this.parser = parser;
        this.follower = follower;
    }

    public void start(ScheduledExecutorService executor) {
        // The next poll starts one second after the previous one ends, and the first starts at
        // once. Every exception must be caught, because the executor never runs a task again once
        // it has thrown.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String line : follower.readNewLines()) {
                        LogMessage message = parser.parseLine(line);
                        // A line that the parser turns into no message is dropped.
                        if (message != null) {
                            collector.add(message);
                        }
                    }
                } catch (Exception e) {
                    log.warn("Cannot read log: " + e.getMessage());
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }
}
