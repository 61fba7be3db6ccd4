/*
 * Checks, on each scheduled cycle, whether the addresses a full-server job monitors still answer,
 * and fails the job over when one keeps failing. doOneRefreshCycle reads the job's core monitor
 * options and pings each address by InetAddress reachability and/or a UDP heartbeat. A success
 * resets that address's TriggerEntry; a failure goes to checkFailoverCondition. Per-address state
 * lives in the triggers map keyed by address string, and the trigger rule is either a
 * consecutive-failure count or a total-time window, chosen by useTotalTimeAllowed, which
 * doOneRefreshCycle must set before any trigger or low-level-state method runs. Until the trigger
 * fires, a warning low-level state with countdown numbers is published through the job's state
 * driver; once it fires, failoverJob runs event scripts and asks the job to fail over live, unless
 * the processing options require user intervention.
 */
package com.selretec.fullserver.domain;

import com.microsoft.schemas._2003._10.serialization.Duration;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.DateTimeOffsetHelper;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.scripting.JobEventScripts;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverDataAction;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverProcessingOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MonitoredAddressConfiguration;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreMonitorOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverMode;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;
import org.datacontract.schemas._2004._07.system.DateTimeOffset;

/**
 * The class FailoverMonitor provides the failover monitor functionalities <br>
 */
public class FailoverMonitor {

    /**
     * Failure state for one monitored address. A null start time marks the total-time clock as not
     * yet started; the total-time methods set it to the current time on first use.
     */
    private class TriggerEntry {
        /**
         * Failed pings since the last reset; only consecutiveFailureTrigger increments it.
         */
        int consecutiveFailures = 0;
        DateTimeOffset startTime;
    }

    /**
     * Static, so it is shared by every monitor: after the first enabled cycle of any job it turns
     * false, and the per-cycle info lines stop for all jobs.
     */
    private static boolean LOG_REFRESH_CYCLE = true;
    /**
     * Port that servicePing sends its heartbeat to; FailoverMonitorServerUdp listens on the same
     * default.
     */
    private static int DEFAULT_UDP_PORT = 6325;

    private final FullServerJob job;
    private Duration totalTimeAllowed; // maximum Total Time Allowed before failover occurs
    private Boolean useTotalTimeAllowed; // allow/disallow use of maximum Total Time Allowed

    /**
     * Entries come from populateTriggers and are replaced by resetTrigger; the trigger and
     * countdown methods expect an entry to exist for the address they are given.
     */
    private Map<String, TriggerEntry> triggers = new ConcurrentHashMap<>();

    /**
     * populateTriggers runs only here, so an address added to the options later gets an entry only
     * after its first successful ping.
     */
    public FailoverMonitor( final FullServerJob job ) {
        this.job = job;
        populateTriggers();
    }

    /**
     * Does nothing when the first configured address has neither ping method; otherwise pings
     * every address once and updates its trigger state.
     */
    public void doOneRefreshCycle() {
        JobOptions jobOptions = job.getJobInfo().getOptions();
        if ( !monitoringEnabled( jobOptions ) ) {
            return;
        }
        if ( LOG_REFRESH_CYCLE ) {
            job.getJobLog().info( "Failover monitoring first cycle on job " + job.getName() );
        }
        CoreMonitorOptions coreMonitorOptions = jobOptions.getCoreMonitorOptions();
        // Read again on every cycle, so an options change takes effect on the next cycle;
        // totalTimeAllowed keeps its previous value while the flag is false.
        useTotalTimeAllowed = coreMonitorOptions.isUseTotalTimeAllowed();
        if ( useTotalTimeAllowed ) {
            totalTimeAllowed = coreMonitorOptions.getTotalTimeAllowed();
        }
        // An address with both methods is pinged twice per cycle, and each failure passes through
        // checkFailoverCondition separately, so under the consecutive rule one cycle can add two
        // failures, while either success resets the entry.
        for ( MonitoredAddressConfiguration mac : coreMonitorOptions.getMonitorConfiguration().getAddresses().getMonitoredAddressConfiguration() ) {
            if ( isNetworkPing( mac ) ) {
                if ( LOG_REFRESH_CYCLE ) {
                    job.getJobLog().info( " -Failover monitoring job " + job.getName() + " via Network Ping" );
                }
                // The ping interval also sets the ping timeout, through setDelay.
                if ( networkPing( mac.getAddress(), mac.getPingInterval() ) == true ) {
                    resetTrigger( mac );
                } else {
                    checkFailoverCondition( mac );
                }
            }
            if ( isServicePing( mac ) ) {
                if ( LOG_REFRESH_CYCLE ) {
                    job.getJobLog().info( " -Monitoring job " + job.getName() + " via Service Ping" );
                }
                if ( servicePing( mac.getAddress(), mac.getPingInterval() ) == true ) {
                    resetTrigger( mac );
                } else {
                    checkFailoverCondition( mac );
                }
            }
        }
        LOG_REFRESH_CYCLE = false;
    }

    public Boolean isNetworkPing( final MonitoredAddressConfiguration mac ) {
        return ( containsPingMethods( mac, new String[] { "Network" } ) );
    }

    public Boolean isServicePing( final MonitoredAddressConfiguration mac ) {
        return ( containsPingMethods( mac, new String[] { "Service" } ) );
    }

    /**
     * Only the first address decides; an empty address list falls through to false.
     */
    public Boolean monitoringEnabled( final JobOptions jobOptions ) {
        for ( MonitoredAddressConfiguration mac : jobOptions.getCoreMonitorOptions().getMonitorConfiguration().getAddresses()
              .getMonitoredAddressConfiguration() ) {
            // only the first address decides whether monitoring is enabled:  Network or Service
            return ( containsPingMethods( mac, new String[] { "Network", "Service" } ) );
        }
        return false;
    }

    //========================================================================================================
    // Private methods
    //========================================================================================================

    private void addFailoverTriggerLowLevelState( final MonitoredAddressConfiguration mac ) {
        // Publishes a warning for an address that failed but has not yet triggered failover:
        // either seconds left in the total-time window, or failures so far plus failures
        // remaining.
        ArrayOfExtendedLowLevelState arrayOfExtendedLowLevelState = new ArrayOfExtendedLowLevelState();
        ArrayOfstring messageParam = null;
        if ( useTotalTimeAllowed ) {
            // use Total Time Allowed option
            job.getJobLog().info( "Monitoring job " + job.getName() + " adding failover trigger low level state toal time allowed" );
            ExtendedLowLevelState monitorCountdownLow = new ExtendedLowLevelState();
            monitorCountdownLow.setHealth( Health.WARNING );
            monitorCountdownLow.setMessageId( LowLevelStateMessageId.LowLevelStateMonitorCountdownLow.toString() );
            messageParam = new ArrayOfstring();	// set parameter regarding time to failover to view message
            // Starts the total-time clock if this is the first failure since the last reset.
            messageParam.getString().add( String.valueOf( totalTimeToFailureSec( mac ) ) );
            monitorCountdownLow.setMessageIdFormatParameters( messageParam );
            arrayOfExtendedLowLevelState.getExtendedLowLevelState().add( monitorCountdownLow );
        } else {
            // by default, use consecutive failures	option
            ExtendedLowLevelState monitorMissed = new ExtendedLowLevelState();
            job.getJobLog().info( "Monitoring job " + job.getName() + " adding failover trigger low level state consecutive failures" );
            monitorMissed.setHealth( Health.WARNING );
            monitorMissed.setMessageId( LowLevelStateMessageId.LowLevelStateMonitorMissed.toString() );

            messageParam = new ArrayOfstring();
            // display # consecutive failures...
            int failureCount = consecutiveFailures( mac );
            // The displayed count is capped at the maximum; for example, with 3 allowed attempts
            // and 5 counted failures it shows 3.
            if ( failureCount > mac.getMaxPingAttempts().shortValue() ) {
                failureCount = mac.getMaxPingAttempts().shortValue();
            }
            messageParam.getString().add( String.valueOf( failureCount ) );
            // ...and # consecutive failures remaining
            int failuresRemaining = consecutiveFailuresRemaining( mac );
            // Remaining is maximum minus count, floored at 0; with 3 allowed and 1 counted it
            // shows 2.
            if ( failuresRemaining < 0 ) {
                failuresRemaining = 0;
            }
            messageParam.getString().add( String.valueOf( failuresRemaining ) );
            monitorMissed.setMessageIdFormatParameters( messageParam );
            arrayOfExtendedLowLevelState.getExtendedLowLevelState().add( monitorMissed );
        }

        // Clears the state driver's low-level collection before adding, then re-evaluates the job
        // status so the new warning is reflected.
        job.getStateDriver().getLowLevelCorrespondingToState().clear();
        for ( ExtendedLowLevelState extendedLowLevelState : arrayOfExtendedLowLevelState.getExtendedLowLevelState() ) {
            job.getStateDriver().addJobLevelExtendedLowLevelState( extendedLowLevelState );
        }
        // (re)- run the state driver
        JobStatus jobStatus = job.getJobInfo().getStatus();
        job.getStateDriver().updateGivenJobStatus( jobStatus );
    }

    /**
     * The old warning is removed first so that the numbers are rebuilt from scratch.
     * failoverTrigger also advances the failure count or starts the clock, so the warning added
     * next already includes this failure.
     */
    private void checkFailoverCondition( final MonitoredAddressConfiguration mac ) {
        removeFailoverTriggerLowLevelState( mac );		// removes previously-set failover trigger low level state...
        if ( failoverTrigger( mac ) == true ) {
            failoverJob();
        } else {	// ...then set new Failover Trigger message
            addFailoverTriggerLowLevelState( mac );
        }
    }

    private int consecutiveFailures( final MonitoredAddressConfiguration mac ) {
        TriggerEntry triggerEntry = triggers.get( mac.getAddress() );
        return triggerEntry.consecutiveFailures;
    }

    private int consecutiveFailuresRemaining( final MonitoredAddressConfiguration mac ) {
        TriggerEntry triggerEntry = triggers.get( mac.getAddress() );
        // Can go negative once the count passes the maximum; the caller clamps it.
        return mac.getMaxPingAttempts().shortValue() - triggerEntry.consecutiveFailures;
    }

    private Boolean consecutiveFailureTrigger( final MonitoredAddressConfiguration mac ) {
        TriggerEntry triggerEntry = triggers.get( mac.getAddress() );
        // Post-increment compares the count before this failure and then adds one. With 3 allowed
        // attempts the calls see 0, 1, 2 and 3, which return false, and the fifth consecutive
        // failure sees 4 and returns true.
        return ( triggerEntry.consecutiveFailures++ > mac.getMaxPingAttempts().shortValue() );
    }

    /**
     * True as soon as any of the given method names is contained in the address's ping-method
     * value.
     */
    private Boolean containsPingMethods( final MonitoredAddressConfiguration mac, final String[] pingMethods ) {
        for ( String pingMethod : pingMethods ) {
            if ( mac.getPingMethods().getValue().contains( pingMethod ) ) {
                return true;
            }
        }
        return false;
    }

    private void failoverJob() {
        job.getJobLog().info( "Monitoring job " + job.getName() + " failing over" );

        FailoverProcessingOptions failoverProcessingOptions = job.getInfo().getJobOptions().getCoreMonitorOptions().getMonitorConfiguration()
            .getProcessingOptions();
        // In this case the job is not failed over and the counters are not reset. Each later
        // failing cycle removes the warning, triggers again and logs here, so no warning state is
        // re-added.
        if ( failoverProcessingOptions.getValue().contains( "UserInterventionRequired" ) ) {
            // user intervention required: do not fail over automatically
            job.getJobLog().info( "Monitoring job " + job.getName() + " not failing over user intervention required" );
            return;
        }
        // applies data, mode = Live
        FailoverOptions failoverOptions = new FailoverOptions();
        failoverOptions.setFailoverDataAction( FailoverDataAction.APPLY );
        failoverOptions.setFailoverMode( FailoverMode.LIVE );
        try {
            job.getJobLog().info( ">jobEventScripts: stage for post-failover...FailoverMonitor" );
            // POST_FAILOVER is staged to run once on restart before PRE_FAILOVER executes and the
            // live failover starts. Any exception is wrapped, and the scheduler's run method
            // catches and logs it.
            JobEventScripts.getInstanceByJobId( job.getId() ).stageScriptForRunOnceOnRestart( JobEventScripts.JobEventScriptType.POST_FAILOVER );
            job.getJobLog().info( ">failover: stage scripts done" );
            job.getJobLog().info( ">failover: execute PRE_FAILOVER......FailoverMonitor" );
            JobEventScripts.getInstanceByJobId( job.getId() ).execute( JobEventScripts.JobEventScriptType.PRE_FAILOVER );
            job.failoverJob( failoverOptions );
        } catch ( Exception e ) {
            throw new RuntimeException( e );
        }
    }

    private Boolean failoverTrigger( final MonitoredAddressConfiguration mac ) {
        if ( useTotalTimeAllowed ) {
            // use Total Time Allowed option
            return totalTimeToFailureTrigger( mac );
        }
        // by default, use consecutive failures	option
        return consecutiveFailureTrigger( mac );
    }

    /**
     * A name that cannot be resolved throws RuntimeException, which ends the current cycle for
     * every remaining address.
     */
    private Boolean networkPing( final String address, final Duration pingInterval ) {
        boolean pingOk = false;
        InetAddress inet = null;
        try {
            inet = InetAddress.getByName( address );
        } catch ( UnknownHostException e ) {
            throw new RuntimeException( e );
        }
        try {
            pingOk = inet.isReachable( setDelay( pingInterval ) );
            if ( !pingOk ) {
                job.getJobLog().info( "Failover monitor: network ping failed" );
            }
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }
        return pingOk;
    }

    private void populateTriggers() {
        for ( MonitoredAddressConfiguration mac : job.getJobInfo().getOptions().getCoreMonitorOptions().getMonitorConfiguration().getAddresses()
            .getMonitoredAddressConfiguration() ) {
            // Duplicate addresses share one entry, because put replaces the earlier one.
            triggers.put( mac.getAddress(), new TriggerEntry() );
        }
    }

    /**
     * Removal works by message id, so the health and format parameters set here do not affect what
     * is removed.
     */
    private void removeFailoverTriggerLowLevelState( final MonitoredAddressConfiguration mac ) {
        // builds the same low level state ids as addFailoverTriggerLowLevelState() so that they can be removed
        ArrayOfExtendedLowLevelState arrayOfExtendedLowLevelState = new ArrayOfExtendedLowLevelState();
        if ( useTotalTimeAllowed ) {
            // use Total Time Allowed option
            job.getJobLog().info( "Monitoring job " + job.getName() + " adding failover trigger low level state toal time allowed" );
            ExtendedLowLevelState monitorCountdownLow = new ExtendedLowLevelState();
            monitorCountdownLow.setHealth( Health.WARNING );
            String msgString = LowLevelStateMessageId.LowLevelStateMonitorCountdownLow.toString();
            job.getJobLog().info( "!msgString=" + msgString );

            monitorCountdownLow.setMessageId( LowLevelStateMessageId.LowLevelStateMonitorCountdownLow.toString() );
            arrayOfExtendedLowLevelState.getExtendedLowLevelState().add( monitorCountdownLow );
        } else {
            // by default, use consecutive failures	option
            ExtendedLowLevelState monitorMissed = new ExtendedLowLevelState();
            job.getJobLog().info( "Monitoring job " + job.getName() + " adding failover trigger low level state consecutive failures" );
            monitorMissed.setHealth( Health.WARNING );
            monitorMissed.setMessageId( LowLevelStateMessageId.LowLevelStateMonitorMissed.toString() );
            arrayOfExtendedLowLevelState.getExtendedLowLevelState().add( monitorMissed );
        }

        // similar to addFailoverTriggerLowLevelState(), but removes the low-level states...

        job.getStateDriver().getLowLevelCorrespondingToState().clear();
        for ( ExtendedLowLevelState extendedLowLevelState : arrayOfExtendedLowLevelState.getExtendedLowLevelState() ) {
            job.getStateDriver().removeJobLevelExtendedLowLevelState( extendedLowLevelState.getMessageId() );
            job.getJobLog().info( "!extendedLowLevelState=" + extendedLowLevelState.getMessageId() );
        }
        // (re)- run the state driver
        JobStatus jobStatus = job.getJobInfo().getStatus();
        job.getStateDriver().updateGivenJobStatus( jobStatus );
    }

    // resets trigger for given address (adds address to triggers if it is not already being monitored)
    private void resetTrigger( final MonitoredAddressConfiguration mac ) {
        // A fresh entry has a zero count and no start time, so both the failure count and the
        // total-time clock restart.
        triggers.remove( mac.getAddress() );
        triggers.put( mac.getAddress(), new TriggerEntry() );
    }

    /**
     * Returns true when any datagram comes back from the address and port; the reply content is
     * not checked. The receive timeout is twice setDelay, so a 10-second interval waits 10000 ms.
     */
    private Boolean servicePing( final String ipAddress, final Duration pingInterval ) {
        Integer port = DEFAULT_UDP_PORT;
        String sentence = String.format( "Heartbeat from %s:%d", ipAddress, port );
        DatagramSocket socket;

        try {
            socket = new DatagramSocket();
            socket.setSoTimeout( 2 * setDelay( pingInterval ) );
        } catch ( SocketException e ) {
            throw new RuntimeException( e );
        }
        try {
            InetAddress inetAddress = InetAddress.getByName( ipAddress );
            byte[] data = new byte[1024];    // data.length defines the amount of data which can be received
            data = sentence.getBytes();
            // only datagrams from the monitored address and port are received on a connected socket
            socket.connect( inetAddress, port );
            DatagramPacket packet = new DatagramPacket( data, data.length, inetAddress, port );
            socket.send( packet );

            // Replies longer than 1024 bytes are truncated to fit the buffer.
            data = new byte[1024];    // data.length defines the amount of data which can be received
            packet = new DatagramPacket( data, data.length );
            socket.receive( packet );

            return true;
        } catch ( SocketTimeoutException | PortUnreachableException ste ) {
            // A timeout or an unreachable port counts as a failed ping; other socket errors are
            // rethrown and end the cycle.
            job.getJobLog().info( "Failover monitor: service ping failed" );
            return false;
        } // Client timeout, or nothing listens on the port
        catch ( SocketException e ) {
            throw new RuntimeException( e );
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        } finally {
            // Runs on every path, including the early return false.
            socket.close();
        }
    }

    /**
     * Converts the interval to milliseconds relative to now and returns half of it in whole
     * seconds, or 2000 for intervals of 2 s or less. For example, 10 s gives 5000, 5 s gives 2000
     * and 3 s gives 1000.
     */
    private int setDelay( final Duration pingInterval ) {
        int seconds = (int) ( pingInterval.getValue().getTimeInMillis( new Date() ) / 1000 );
        int milliSeconds = ( ( seconds ) > 2 ) ? ( ( seconds / 2 ) * 1000 ) : 2000;
        return milliSeconds;
    }

    /**
     * Lazily starts the clock, then returns the negated compareNow result, floored at 0. This is
     * the countdown shown in the warning, and it reaches 0 when totalTimeToFailureTrigger's
     * positive test is about to fire.
     */
    private long totalTimeToFailureSec( final MonitoredAddressConfiguration mac ) {
        TriggerEntry triggerEntry = triggers.get( mac.getAddress() );
        if ( triggerEntry.startTime == null ) {
            triggerEntry.startTime = DateTimeOffsetHelper.getDateTimeOffsetNow();
        }
        long timeSinceFailure = DateTimeOffsetHelper.compareNow( triggerEntry.startTime, totalTimeAllowed );
        long timeToFailureSec = -timeSinceFailure;
        if ( timeToFailureSec < 0 ) {
            timeToFailureSec = 0;
        }
        return timeToFailureSec;
    }

    private Boolean totalTimeToFailureTrigger( final MonitoredAddressConfiguration mac ) {
        TriggerEntry triggerEntry = triggers.get( mac.getAddress() );
        if ( triggerEntry.startTime == null ) {
            triggerEntry.startTime = DateTimeOffsetHelper.getDateTimeOffsetNow();
        }
        long timeSinceFailure = DateTimeOffsetHelper.compareNow( triggerEntry.startTime, totalTimeAllowed );
        // Fires once compareNow, measured from the first failure since the last reset, turns
        // positive.
        return ( timeSinceFailure > 0 );
    }

}
