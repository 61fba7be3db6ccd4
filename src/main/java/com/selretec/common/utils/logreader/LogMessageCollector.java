/*
 * Stores one log's messages and serves them in chunks. A reader can resume right after the exact
 * message it last received, found by its time and a hash of its text, even when several messages
 * share that time.
 */
package com.selretec.common.utils.logreader;

import com.doubletake.common.contract.LogMessage;

import java.util.Collection;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Keeps the messages of one log in the order they were read.
 */
public interface LogMessageCollector {
    void add(LogMessage message);

    /**
     * Up to chunkSize messages (all when null) that follow the one with the time lastTimestamp
     * whose text has the hash code hash; when no such message is known, those later than
     * lastTimestamp. A null lastTimestamp starts at the first message.
     */
    Collection<LogMessage> messagesAfter(XMLGregorianCalendar lastTimestamp, Integer hash, Integer chunkSize);
}
