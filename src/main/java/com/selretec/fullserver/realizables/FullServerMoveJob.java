/*
 * Moves a running full-server job back onto its source machine in a single build step. build first
 * asks the job manager to create a reverse job on the source, then fails that reverse job over in
 * live mode. All work goes through the injected JobManagerServiceProvider, while destroy and the
 * low-level state hooks do nothing, so nothing is undone once build has run.
 */
package com.selretec.fullserver.realizables;

import com.selretec.job.serviceproviders.JobManagerServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.realizables.Realizable;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverDataAction;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverMode;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;

public class FullServerMoveJob implements Realizable {
    
    
    private JobManagerServiceProvider jobManagerServiceProvider;
    private Log jobLog;
    
    
    public FullServerMoveJob(
        JobManagerServiceProvider jobManagerServiceProvider,
        Log jobLog
    ){
        this.jobManagerServiceProvider = jobManagerServiceProvider;
        this.jobLog = jobLog;
    }

    /**
     * The two calls must stay in this order, since the failover is issued against the reverse job
     * that the first call creates. An exception from creation propagates out of build before any
     * failover is attempted.
     */
    @Override
    public void build() throws Exception {
        /*Create a reverse job on source*/
        jobManagerServiceProvider.createReverseJobOnSource();

        /*Trigger failover on the reverse job*/
        FailoverOptions parameters = new FailoverOptions();
        parameters.setFailoverMode(FailoverMode.LIVE);
        parameters.setFailoverDataAction(FailoverDataAction.UNKNOWN);
        jobManagerServiceProvider.failoverJobOnReverse(parameters);
    }
    
    @Override
    public List<Verifier> getVerifiers(VerificationActivity va) {
        return null;
    }

    @Override
    public void destroy() throws Exception {
    }

    @Override
    public String getBuildText() {
        return "Moving the job onto the source";
    }

    
    @Override
    public String getDestroyText() {
        return null;
    }


    @Override
    public Log getLog() {
        return jobLog;
    }

	@Override
	public void addLowLevelStateForRealizable(String messageId) {
	}

	@Override
	public void updateLowLevelStateForRealizable(String messageId) {
	}

	@Override
	public void updateLowLevelStateForRealizableInError(String messageId) {
	}

}
