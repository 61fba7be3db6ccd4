/*
 * Shuts down the source server during destroy, unless the failover mode is TEST; build does
 * nothing. Destroy asks the core system provider to shut the source down and logs, rather than
 * rethrows, a failure of that request. It then polls the management service until the source is
 * offline or about 30 seconds have passed. The failover options and providers kept by the
 * constructor are passed through to the private helpers.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.job.serviceproviders.CoreSystemStateProvider;
import com.selretec.job.serviceproviders.ManagementServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverMode;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;

public class SourceState implements Realizable {

    private FailoverOptions fo;
    private CoreSystemStateProvider coreSystemProvider;
    private ManagementServiceProvider managementServiceProvider;
    private Log jobLog;


    public SourceState(FailoverOptions fo, CoreSystemStateProvider coreSystemProvider, ManagementServiceProvider managementServiceProvider, Log jobLog) {
        this.fo = fo;
        this.coreSystemProvider = coreSystemProvider;
        this.managementServiceProvider = managementServiceProvider;
        this.jobLog = jobLog;
    }

    @Override
    public void addLowLevelStateForRealizable(String extendedLowLevelState) {
    }

    @Override
    public void updateLowLevelStateForRealizable(String extendedLowLevelState) {
    }

    @Override
    public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {
    }

    /**
     * Nothing to set up; all of this class's work happens in destroy.
     */
    @Override
    public void build() throws Exception {

    }

    /**
     * fo must be non-null. A failed shutdown request is only logged and the wait still runs, so
     * nothing thrown by the shutdown request leaves this method.
     */
    private void shutDownSourceBasedOnFailOverMode(FailoverOptions fo, CoreSystemStateProvider coreSystemProvider, ManagementServiceProvider managementServiceProvider, Log jobLog) {
        if (fo.getFailoverMode() != FailoverMode.TEST) {
            try {
                jobLog.info("Failover is initiating shutdown of source server.");
                shutdownSource(coreSystemProvider);
                jobLog.debug("Failover finished initiating shutdown of source server.");
            } catch (Exception e) {
                jobLog.warn("Failover failed to initiate shutdown of source server", e);
            }
            jobLog.info("Failover is waiting to detect source server is finished shutting down.");
            waitForSourceDown(managementServiceProvider);
            jobLog.info("Failover detected source server is shutdown.");
        }
    }

    private void waitForSourceDown(ManagementServiceProvider managementServiceProvider) {
        // Wait for 30 seconds for the source to go down before continuing.
        jobLog.info("Waiting for source offline...");

        long startTime = System.currentTimeMillis();

        // Polls every 5 seconds for at most about 30: a source that stays online is checked at
        // about 0, 5, up to 25 seconds, and the loop ends on the check near 30 seconds. An
        // interrupt only cuts one sleep short and the loop goes on.
        while (managementServiceProvider.isDTSourceOnline() && ((System.currentTimeMillis() - startTime) < 30000)) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
        }

        // The message follows elapsed time, not the last online check: a source first seen offline
        // on the check near 30 seconds is still logged as Timeout.
        if ((System.currentTimeMillis() - startTime) < 30000) {
            jobLog.info("Offline");
        } else {
            jobLog.info("Timeout");
        }
    }

    private void shutdownSource(CoreSystemStateProvider coreSystemProvider) throws Exception {
        coreSystemProvider.shutDownSourceServer();
    }

    @Override
    public void destroy() throws Exception {
        shutDownSourceBasedOnFailOverMode(fo, coreSystemProvider, managementServiceProvider, jobLog);
    }

    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity) {
        return null;
    }

    @Override
    public String getBuildText() {
        return null;
    }

    @Override
    public String getDestroyText() {
        return "Shut down source machine";
    }

    @Override
    public Log getLog() {
        return jobLog;
    }
}
