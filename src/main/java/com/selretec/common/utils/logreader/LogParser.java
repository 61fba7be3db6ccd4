package com.selretec.common.utils.logreader;

import com.doubletake.common.contract.LogMessage;

/**
 * Turns the lines of a log into messages, one line at a time and in order.
 */
public interface LogParser {
    /**
     * The message that the line begins, or null when the line only continues the previous
     * message (which it then extends).
     */
    LogMessage parseLine(String line);
}
