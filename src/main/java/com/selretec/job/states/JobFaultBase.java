package com.selretec.job.states;

import com.selretec.job.IJob;
import com.selretec.job.JobBase;

import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;

/**
 * Base state for job fault states
 */
public abstract class JobFaultBase extends JobStateBase {

    /**
     * Constructor without success and fail states
     * @param job the job to link to this state
     */
    public JobFaultBase(IJob job) { super(job, null, null); }

    /**
     * Constructor for job transitions
     * @param jobBase the job to link to this state
     * @param successState the state returned by this operation if it succeeds
     * @param failState the state returned by this operation if it fails
     */
    public JobFaultBase(JobBase jobBase, JobStateBase successState, JobStateBase failState) {
        super(jobBase, successState, failState);
    }

    /**
     * Writes only health and high-level state. The inherited implementation is not called, so
     * other status fields are not written here.
     */
    @Override public void injectIntoJobStatus(JobStatus jobStatus) {
        injectHealthIntoJobStatus(jobStatus);
        injectHighLevelStateIntoJobStatus(jobStatus);
    }
}
