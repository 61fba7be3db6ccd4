package com.selretec.fullserver.domain;

import com.selretec.common.utils.job.JobTypeNames;
import com.selretec.credential.CredentialService;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.job.states.OverlayStateHandler;
import com.selretec.job.IJob;
import com.selretec.job.domain.JobLifecycleObserver;
import com.selretec.job.states.CoreConnectionDetailsFactory;
import com.selretec.linuxmanagement.engine.CoreEngineLocal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/** Schedules periodic monitoring of cached full server jobs on a shared thread pool. */
public class FullServerJobMonitor implements JobLifecycleObserver {
    private final CoreConnectionDetailsFactory coreConnectionDetailsFactory;
    private final CoreEngineLocal coreEngineLocal;
    private final CredentialService credentialService;
    private final OverlayStateHandler overlayStateHandler;

    /**
     * Five threads are shared by all monitored jobs, so with more than five jobs a slow refresh
     * can delay the others.
     */
    ScheduledExecutorService monitorService = Executors
            .newScheduledThreadPool(5);

    Map<String, Future<?>> monitorMap = new ConcurrentHashMap<>();

    @Inject
    FullServerJobMonitor(
            final CoreConnectionDetailsFactory coreConnectionDetailsFactory,
            final CoreEngineLocal coreEngineLocal,
            final CredentialService credentialService,
            final OverlayStateHandler overlayStateHandler) {
        this.coreConnectionDetailsFactory = coreConnectionDetailsFactory;
        this.coreEngineLocal = coreEngineLocal;
        this.overlayStateHandler = overlayStateHandler;
        this.credentialService = credentialService;
    }

    /**
     * Schedule a periodic refresh of a particular job, every 5 seconds.
     */
    void startMonitoringJob(final FullServerJob job) {
        // The first cycle runs at once, and each later cycle starts 5 seconds after the previous
        // one finishes, so cycles of one job never overlap.
        final Future<?> future = monitorService.scheduleWithFixedDelay(
                new OneMonitorRefreshCycle(job), 0, 5, TimeUnit.SECONDS);
        monitorMap.put(job.getId(), future);
    }

    /** Remove the job's future from the service map and cancel it */
    void stopMonitoringJob(final FullServerJob job) {
        // Removing before cancelling makes a repeated stop, or a stop for a job never started, a
        // no-op.
        final Future<?> future = monitorMap.remove(job.getId());
        if (null != future) {
            // cancel(true) interrupts a cycle that is already running.
            future.cancel(true);
        }
    }

    /**
     * One refresh cycle of a single job, run repeatedly by the monitor
     * service.
     */
    class OneMonitorRefreshCycle implements Runnable {
        final FullServerJob job;
        private FullServerMonitor fullServerMonitor;

        OneMonitorRefreshCycle(final FullServerJob job) {
            this.job = job;
        }

        @Override
        public void run() {
            try {
                // The monitor is built once and reused, so cached info carries over from one
                // cycle to the next.
                if (null == fullServerMonitor) {
                    fullServerMonitor = new FullServerMonitor(
                            job, coreConnectionDetailsFactory, coreEngineLocal,
                            credentialService, overlayStateHandler);
                }
                // just get the state and exit.
                fullServerMonitor.doOneRefreshCycle();
            }
            // by catching everything we assure this run will not throw,
            // which means the rest of the cycles of this job will happen.
            catch (final Throwable t) {
                job.getJobLog().warn(
                        "Unable to refresh job info for job" + job.getId(), t);
            }
        }
    }

    @Override
    public void update(final JobLifecycleEvent event, final IJob job) {
        switch (event) {
        case CACHED:
            // The cast throws ClassCastException if a job of another class arrives here.
            startMonitoringJob((FullServerJob) job);
            break;
        case UNCACHED:
            stopMonitoringJob((FullServerJob) job);
            break;
        default:
            break;
        }
    }

    /**
     * Shuts down the monitor threads before the service instance is
     * destroyed.
     */
    @PreDestroy
    public void stopMonitor() {
        // Interrupts running cycles and drops pending ones; the executor cannot be restarted
        // afterwards.
        monitorService.shutdownNow();
    }

    /**
     * Only jobs of type LINUXFULLSERVERFAILOVERJOBTYPE are monitored.
     */
    @Override
    public boolean isSupportedJobType(final IJob job) {
        if (job.getJobInfo().getJobType()
                .equals(JobTypeNames.LINUXFULLSERVERFAILOVERJOBTYPE.value())) {
            return true;
        }
        return false;
    }

}
