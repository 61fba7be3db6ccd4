/*
 * The contract for per-job log files: logs are keyed by job id, and at most one log is open under
 * each id at a time.
 */
package com.selretec.utils.logging;

import org.apache.commons.logging.Log;

/**
 * Opens and closes the log files of jobs, one per job id.
 */
public interface ILoggingManager {
    /**
     * A log that appends to the file of that name in the log directory, registered under the id;
     * a log already open under the id is closed first.
     */
    Log createLog(String fileName, String id);

    void closeLog(String id);
}
