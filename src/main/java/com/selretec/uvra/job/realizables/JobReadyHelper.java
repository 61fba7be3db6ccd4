/*
 * Sends the job-ready signal to a connection's engine and confirms it, retrying until the engine
 * reports readiness or the SOFT45MIN retry limit ends. It signals only when the identifiers have
 * been set and hold a valid connection ID; otherwise it logs a warning and returns without
 * signaling.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.job.serviceproviders.ConnectionRole;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.linuxmanagement.engine.LoopbackPolicy;
import com.selretec.utils.retry.Retry;
import com.selretec.utils.retry.RetryException;
import com.selretec.utils.retry.RetryFactory;
import com.selretec.uvra.job.ConnectionIdentifiers;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.joda.time.DateTime;

public class JobReadyHelper {
    public static void doRobustSettingOfJobReady(final Log jobLog, String jobId, final CoreEngineProvider coreEngineProvider, final ConnectionRole connectionRole, final ConnectionIdentifiers currentConnectionIdentifiers, final LoopbackPolicy loopbackPolicy) throws Exception {
        if (currentConnectionIdentifiers.hasBeenSet()) {
            if (currentConnectionIdentifiers.hasValidConnectionId()) {
                jobLog.info("Signaling the target to resume connection: " + currentConnectionIdentifiers.getConnectionId() + " for job " + jobId);
            	// Each attempt sends the signal and then asks the engine whether the job is ready.
            	// An unconfirmed attempt throws RetryException, which marks the attempt as failed
            	// to the retrier. A confirmed attempt returns true.
            	Callable<Boolean> signalJobReadyCallable = new Callable<Boolean>() {
        		  private final int millisecondsBetweenWarnings = 10_000;
        		  // Keeps the next-warning time across attempts of this one callable, so progress
        		  // messages are logged at most once every 10 seconds.
        		  private final AtomicReference<DateTime> ar_NextWarningTime = new AtomicReference<>();
            		
            	  @Override public Boolean call() throws Exception {
            		if (ar_NextWarningTime.get() == null) {
            			// On the first attempt the warning time is set 10 seconds ahead, so
            			// attempts that fail within the first 10 seconds log nothing.
            			ar_NextWarningTime.set(DateTime.now().plusMillis(millisecondsBetweenWarnings));	
            		}
            	    coreEngineProvider.signalToConnectionThatJobIsReady(jobLog, connectionRole, currentConnectionIdentifiers, loopbackPolicy);
            	    boolean signalActuallyWorked = coreEngineProvider.isJobReadyAccordingToConnection(jobLog, connectionRole, currentConnectionIdentifiers);
            	    if (!signalActuallyWorked) {
              			if (ar_NextWarningTime.get().isBeforeNow()) {
                			ar_NextWarningTime.set(DateTime.now().plusMillis(millisecondsBetweenWarnings));
                			jobLog.info("JobReady signaling mechanism returned success.  Waiting to see connection reaction.\n" +
                						"  Connection role: " + connectionRole.toString() + "\n" + 
					   					"  ConnectionIdentifiers: " + currentConnectionIdentifiers + "\n");
             	  		}
            	        throw new RetryException();
            	    }
            	    jobLog.info("Engine for " + connectionRole.toString() + " has received notice the job is ready for data to be sent.");
					return true;
            	  }
            	};	
            	// run receives the callable, and whatever it does once the limit is reached passes
            	// to the caller through this method's throws clause.
            	Retry retrier = RetryFactory.build(RetryFactory.Limit.SOFT45MIN);
            	retrier.run(signalJobReadyCallable);		
            }
            else {
                jobLog.warn("Cannot send the JobReady signal to " + connectionRole.toString() + "'s engine because that engine does not have such a connection for this job.");
            }
        }
        else {
            jobLog.warn("Cannot send the JobReady signal to " + connectionRole.toString() + "'s engine because a valid connection ID for this job can not be obtained from that engine. " + 
                        "If this job is cannot be unpaused, you will need to stop this job and then start it again.");
        }
    }
}
