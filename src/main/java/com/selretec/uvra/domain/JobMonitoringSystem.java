/*
 * Watches job lifecycle events and, for each cached job, schedules a repeating monitoring task on
 * a shared five-thread pool; when a job is uncached, its task is cancelled. Scheduled futures are
 * kept in monitorMap by job ID, which is how stopMonitoringJob finds the task to cancel. Each run
 * builds a new JobMonitoringDecorator, so connection and target info are not carried between runs.
 * Each run also catches every Throwable, so one failing cycle does not end the schedule.
 */
package com.selretec.uvra.domain;

import com.selretec.common.utils.job.JobTypeNames;
import com.selretec.credential.CredentialService;
import com.selretec.job.IJob;
import com.selretec.job.domain.JobLifecycleObserver;
import com.selretec.job.states.CoreConnectionDetailsFactory;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.states.OverlayStateHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * This class reacts to LifeCycle changes to IScsi jobs and is responsible for building and destroying the
 * JobMonitoringDecorator and associated threads.
 *
 */
public class JobMonitoringSystem implements JobLifecycleObserver {

    private final CredentialService credentialService;
    private final CoreConnectionDetailsFactory coreConnectionDetailsFactory;
    private final OverlayStateHandler overlayStateHandler;

    /**
     * Shared by all monitored jobs, so at most five refresh cycles run at the same time.
     */
    ScheduledExecutorService monitorService = Executors.newScheduledThreadPool(5);
    /**
     * Maps job ID to its scheduled future; stopMonitoringJob removes the entry before cancelling
     * it.
     */
    Map<String,Future<?>> monitorMap = new ConcurrentHashMap<String,Future<?>>();

    @Inject
    JobMonitoringSystem(
            CredentialService credentialService,
            CoreConnectionDetailsFactory coreConnectionDetailsFactory,
            OverlayStateHandler overlayStateHandler) {
        this.credentialService = credentialService;
        this.coreConnectionDetailsFactory = coreConnectionDetailsFactory;
        this.overlayStateHandler = overlayStateHandler;
    }

    /*MonitorHandling methods */

    /**
     * This method is called by the LifeCycle system.
     * @param job
     */
    void startMonitoringJob(UvraIScsiJob job) {
        // The first cycle runs at once; each later one starts 5 seconds after the previous one
        // finishes, so cycles of one job never overlap.
        monitorMap.put(job.getId(),
                monitorService.scheduleWithFixedDelay(new OneMonitorRefreshCycle(job),0, 5, TimeUnit.SECONDS));
    }

    /**
     * This method is called by the LifeCycle system.
     * @param job
     */
    void stopMonitoringJob(UvraIScsiJob job) {
        // A job with no entry is left alone.
        Future<?> future = monitorMap.remove(job.getId());
        if (null != future) {
            // Passing true interrupts a cycle that is currently running.
            future.cancel(true);
        }
    }

    /**
     * This class is in charge of the guard block for executions from the specific job monitoring threads.
     */
    class OneMonitorRefreshCycle implements Runnable {

        final UvraIScsiJob job;

        OneMonitorRefreshCycle(UvraIScsiJob job) {
            this.job = job;
        }

        @Override
        public void run() {
            // With scheduleWithFixedDelay, an exception escaping run would suppress all later
            // runs; catching Throwable here keeps the job monitored.
            try {
                JobMonitoringDecorator monitoredJob = new JobMonitoringDecorator(
                        this.job,
                        credentialService,
                        coreConnectionDetailsFactory,
                        overlayStateHandler);
                monitoredJob.doOneRefreshCycle();
            } catch (Throwable t) {
                this.job.getLog().warn("Unable to refresh job info for job" + this.job.getId(), t);
            }
        }
    }

    /*Methods for JobLifeCycle Observation */

    @Override
    public void update(JobLifecycleEvent event, IJob job) {
        // Only CACHED and UNCACHED are handled, and both cast the job to UvraIScsiJob.
        switch (event) {
        case CACHED:
            startMonitoringJob((UvraIScsiJob) job);
            break;
        case UNCACHED:
            stopMonitoringJob((UvraIScsiJob) job);
            break;
        default:
            //Do nothing
        }
    }

    @PreDestroy
    public void stopMonitor() {
        // Cancels the tasks of every job at container shutdown and interrupts cycles that are
        // still running.
        monitorService.shutdownNow();
    }

    @Override
    public boolean isSupportedJobType(IJob job) {
        // Only the LVRA and UVRA job types are supported; any other type returns false.
        if (!job.getJobInfo().getJobType().equals(JobTypeNames.LVRAJOBTYPE.value())
                && !job.getJobInfo().getJobType().equals(JobTypeNames.UVRAJOBTYPE.value())) {
            return false;
        }
        return true;
    }
}
