/*
 * Builds, for each job, a pipeline that follows a log file in the injected log directory, parses
 * it as "Management Service" job log entries and keeps the messages in memory. The processor is
 * started on a scheduled pool shared by this builder, and the job then receives the collector.
 */
package com.selretec.job.log;

import com.selretec.annotations.Logs;
import com.selretec.common.utils.logreader.JobLogParser;
import com.selretec.common.utils.logreader.LogFollower;
import com.selretec.common.utils.logreader.LogMessageCollector;
import com.selretec.common.utils.logreader.LogParser;
import com.selretec.common.utils.logreader.LogProcessor;
import com.selretec.common.utils.logreader.MemoryLogMessageCollector;
import com.selretec.common.utils.logreader.ReplacedLogFollower;
import com.selretec.job.IJob;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;

public class LogReaderBuilderImpl implements LogReaderBuilder
{
    private final File logDirectory;
    /**
     * One pool of ten threads serves every processor this instance starts, across all jobs.
     */
    ScheduledExecutorService logWorker = Executors.newScheduledThreadPool(10);
    
    @Inject
    LogReaderBuilderImpl(@Logs File logDirectory)
    {
        this.logDirectory = logDirectory;
    }
    
    @Override
    public void buildLogReader(final IJob job, final String defaultLogFileName)
    {
        LogParser jobLogParser = new JobLogParser("Management Service");
        LogMessageCollector collector = new MemoryLogMessageCollector();
        File logFile = new File(logDirectory, defaultLogFileName);
        // The file is resolved against the injected directory, so defaultLogFileName is treated as
        // relative to it.
        LogFollower logFollower = new ReplacedLogFollower(logFile);
        LogProcessor masterLogProcessor = new LogProcessor(collector, jobLogParser, logFollower);
        masterLogProcessor.start(logWorker);
        // The job receives the same collector the processor writes into, and that is how parsed
        // messages reach the job.
        job.setCollector(collector);
    }
}
