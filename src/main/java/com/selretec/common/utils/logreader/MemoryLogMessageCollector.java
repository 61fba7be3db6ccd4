/*
 * Keeps every parsed message in memory in arrival order and returns the ones after a reader's last
 * seen message, a chunk at a time; both methods lock the instance, so adds and reads from
 * different threads never interleave.
 */
package com.selretec.common.utils.logreader;

import com.doubletake.common.contract.LogMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public class MemoryLogMessageCollector implements LogMessageCollector {
    private final List<LogMessage> messages = new ArrayList<LogMessage>();

    @Override
    public synchronized void add(LogMessage message) {
        messages.add(message);
    }

    @Override
    public synchronized Collection<LogMessage> messagesAfter(XMLGregorianCalendar lastTimestamp, Integer hash, Integer chunkSize) {
        int start = 0;
        if (lastTimestamp != null) {
            long last = lastTimestamp.toGregorianCalendar().getTimeInMillis();
            start = messages.size();
            // Scans from newest to oldest: each later message moves the start back to itself, and
            // a message at exactly the last time whose text hash matches stops the scan just after
            // it. Example: times 5,7,7,9, last 7, hash of index 2: i=3 sets start 3, i=2 matches
            // and sets start 3, so only the 9 is returned.
            for (int i = messages.size() - 1; i >= 0; i--) {
                LogMessage message = messages.get(i);
                long time = message.getTimeStamp().toGregorianCalendar().getTimeInMillis();
                if (time == last && hash != null && hash.intValue() == message.getMessage().hashCode()) {
                    start = i + 1;
                    break;
                }
                if (time > last) {
                    start = i;
                }
            }
        }
        int end = messages.size();
        // A null or non-positive chunk size means no limit; the result is a new list, so later
        // adds leave it unchanged.
        if (chunkSize != null && chunkSize.intValue() > 0) {
            end = Math.min(end, start + chunkSize.intValue());
        }
        return new ArrayList<LogMessage>(messages.subList(start, end));
    }
}
