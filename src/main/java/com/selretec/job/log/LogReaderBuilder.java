/*
 * Contract for attaching a reader for a named log file to a job.
 */
package com.selretec.job.log;

import com.selretec.job.IJob;

public interface LogReaderBuilder
{
    void buildLogReader(IJob job, String defaultLogFileName);
}
