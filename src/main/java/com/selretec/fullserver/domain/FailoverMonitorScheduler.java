/*
 * Starts and stops one periodic failover-monitor task per full-server failover job, driven by job
 * lifecycle events. update maps CACHED to startMonitoring and UNCACHED to stopMonitoring.
 * startMonitoring builds a FailoverMonitor and schedules a OneMonitorRefreshCycle at a fixed rate
 * equal to the first address's ping interval. It keeps the Future in monitorMap by job id so that
 * stopMonitoring can cancel it. All tasks share one five-thread scheduled pool, which is shut down
 * before the bean is destroyed.
 */
package com.selretec.fullserver.domain;

import com.microsoft.schemas._2003._10.serialization.Duration;
import com.selretec.common.utils.job.JobTypeNames;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.IJob;
import com.selretec.job.domain.JobLifecycleObserver;
import com.selretec.job.states.HighLevelState;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.datacontract.schemas._2004._07.doubletake_core_contract.MonitoredAddressConfiguration;

/**
 * The class FailoverMonitorScheduler provides the functionalities to schedule the failover monitor <br>
 */
public class FailoverMonitorScheduler implements JobLifecycleObserver {

    /**
     * The class OneMonitorRefreshCycle provides the functionalities to monitor one refresh cycle <br>
     */
    class OneMonitorRefreshCycle implements Runnable {
        final FullServerJob job;
        final FailoverMonitor failoverMonitor;

        OneMonitorRefreshCycle( final FullServerJob job, final FailoverMonitor failoverMonitor ) {
            this.job = job;
            this.failoverMonitor = failoverMonitor;
        }

        /**
         * Catches Throwable because, under scheduleAtFixedRate, an exception escaping run would
         * stop every later execution of this task.
         */
        @Override
        public void run() {
            try {
                if ( shouldMonitor() ) {
                    failoverMonitor.doOneRefreshCycle();
                }
            } catch ( Throwable t ) {
                job.getJobLog().warn( "Unable to monitor failover for job" + job.getId(), t );
            }
        }

        /**
         * Skips cycles while the job is failing over or has failed over, so failover is not
         * triggered again; the comparison ignores case.
         */
        private boolean shouldMonitor() {
            String highLevelState = job.getJobInfo().getStatus().getHighLevelState();
            return !highLevelState.equalsIgnoreCase( HighLevelState.FailingOver.toString() ) &&
                   !highLevelState.equalsIgnoreCase( HighLevelState.FailedOver.toString() );
        }
    }

    private static boolean LOG_MONITORING = true;
    /**
     * Five threads shared by all jobs; runs of one task never overlap, but tasks for different
     * jobs compete for these threads.
     */
    ScheduledExecutorService monitorService = Executors.newScheduledThreadPool( 5 );
    Map<String, Future<?>> monitorMap = new ConcurrentHashMap<>();
    /**
     * Replaced on each startMonitoring call; each scheduled task keeps its own monitor reference,
     * so the replacement does not affect running tasks.
     */
    FailoverMonitor failoverMonitor;

    @Inject
    FailoverMonitorScheduler() {
    }

    @Override
    public boolean isSupportedJobType( final IJob job ) {
        // Exact, case-sensitive match on the job type name.
        if ( job.getJobInfo().getJobType().equals( JobTypeNames.LINUXFULLSERVERFAILOVERJOBTYPE.value() ) ) {
            return true;
        }
        return false;
    }

    @PreDestroy
    public void stopMonitorService() {
        monitorService.shutdownNow();
    }

    /**
     * Other events are ignored; the casts expect every supported job to be a FullServerJob.
     */
    @Override
    public void update( final JobLifecycleEvent event, final IJob iJob ) {
        switch ( event ) {
            case CACHED:
                startMonitoring( (FullServerJob) iJob );
                break;
            case UNCACHED:
                stopMonitoring( (FullServerJob) iJob );
                break;
        }
    }

    /**
     * The first run starts immediately. An empty address list leaves delay at 0, so no cycle is
     * scheduled.
     */
    void startMonitoring( final FullServerJob job ) {
        if ( LOG_MONITORING ) {
            job.getJobLog().info( "Start failover monitor scheduler on job " + job.getName() );
        }
        failoverMonitor = new FailoverMonitor( job );
        long delay = 0;
        List<MonitoredAddressConfiguration> monitoredAddressConfigurationList = job.getInfo().getJobOptions().getCoreMonitorOptions()
            .getMonitorConfiguration().getAddresses().getMonitoredAddressConfiguration();
        // the ping interval of the first address sets the refresh period
        for ( MonitoredAddressConfiguration mac : monitoredAddressConfigurationList ) {
            Duration pingInterval = mac.getPingInterval();
            // The period is in milliseconds, converted relative to the current time.
            delay = pingInterval.getValue().getTimeInMillis( new Date() );
            break;
        }
        if ( delay <= 0 ) {
            job.getJobLog().info( "No ping interval to monitor failover for job " + job.getName() );
            return;
        }
        monitorMap.put( job.getId(),
                        monitorService.scheduleAtFixedRate( new OneMonitorRefreshCycle( job, failoverMonitor ), 0, delay, TimeUnit.MILLISECONDS ) );
    }

    void stopMonitoring( final FullServerJob job ) {
        job.getJobLog().info( "Stop Monitoring job " + job.getName() );
        Future<?> future = monitorMap.remove( job.getId() );
        if ( null != future ) {
            // cancel(true) interrupts a cycle that is running and stops later runs; an unknown job
            // id is a no-op.
            future.cancel( true );
        }
    }

}
