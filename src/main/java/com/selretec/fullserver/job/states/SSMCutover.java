/*
 * Runs an SSM cutover as the destroy step of a realizable and blocks until it ends; build does
 * nothing. destroy registers this object as the cutover event handler, starts the cutover and
 * polls a stage field every 100 ms. cutoverStatusNotify logs each status, persists the stage and
 * percent through the job persistent provider and stores the stage for the poll. A negative stage
 * ends the wait with a failure, and Integer.MAX_VALUE ends it normally.
 */
package com.selretec.fullserver.job.states;

import com.google.common.collect.Lists;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.ssm.api.ISSM;
import com.selretec.ssm.api.ISSMCutoverEventHandler;
import com.selretec.ssm.api.SSMCutoverStatus;
import com.selretec.uvra.job.realizables.Realizable;

import java.util.List;

import org.apache.commons.logging.Log;

public class SSMCutover implements Realizable, ISSMCutoverEventHandler {
	private Log jobLog;
	private ISSM ssmModule;
	/**
	 * Written by the status callback and read by the polling loop, hence volatile. It starts at 0,
	 * which the loop treats as still in progress.
	 */
	private volatile int ssmStage;
    private JobPersistentProvider jobPersistentProvider;

    public SSMCutover(Log jobLog, ISSM ssmModule, JobPersistentProvider jobPersistentProvider) {
        this.jobLog = jobLog;
        this.ssmModule = ssmModule;
        this.jobPersistentProvider = jobPersistentProvider;
    }

    @Override
    public void build() throws Exception { }

    @Override
    public void destroy() throws Exception {
         boolean ssmCutoverFailed = false;

         // The handler is registered before the cutover starts, so statuses reported once it
         // begins reach cutoverStatusNotify.
         ssmModule.cutoverMonitor(jobLog, this);
         // A false return fails at once, without entering the polling loop.
         if (!ssmModule.cutover(jobLog))
             throw new RuntimeException("Unable to cutover");

         // wait until the status callback reports a failed (negative) or finished stage
         while (true) {
             if (ssmStage < 0) {
                 ssmCutoverFailed = true;
                 break;
             }
             else if (ssmStage == Integer.MAX_VALUE)
                 break;
             else
                 Thread.sleep(100);
         }

         if (ssmCutoverFailed)
            throw new RuntimeException("Unable to failover");
    }

	@Override
	public List<Verifier> getVerifiers(VerificationActivity va) {
		return Lists.newArrayList();
	}

	@Override
	public String getBuildText() {
		return null;
	}

	@Override
	public String getDestroyText() {
		return "Cutover started";
	}

	@Override
	public Log getLog() {
		return jobLog;
	}

    @Override
	public void addLowLevelStateForRealizable(String action) { }

	@Override
	public void updateLowLevelStateForRealizable(String action) { }

	@Override
	public void updateLowLevelStateForRealizableInError(String action) { }

    public void cutoverStatusNotify(SSMCutoverStatus cutoverStatus) {
        jobLog.info("Stage: " + cutoverStatus.Stage + " - Percent complete: " + cutoverStatus.PercentComplete);
        jobPersistentProvider.setSSMCutoverStage(cutoverStatus.Stage, cutoverStatus.PercentComplete);
        // Storing the stage last means the loop can only end after that status has been logged and
        // persisted.
        ssmStage = cutoverStatus.Stage;
    }
}
