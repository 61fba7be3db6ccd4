/*
 * Fault state that stands for "no fault". It injects nothing into a job status, and asking it for
 * its health or high-level state throws a NullPointerException, so callers must not query it for
 * those values.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;

public class Nominal extends JobFaultBase {

    public Nominal(IJob job) {
        super(job);
    }

    @Override
    public void injectIntoJobStatus(JobStatus jobStatus) {
    }

    @Override
    public Health getHealth() {
        throw new NullPointerException(Nominal.class.getSimpleName()+ "::getHealth() should not be called!");
    }

    @Override
    public String getHighLevelState() {
        throw new NullPointerException(Nominal.class.getSimpleName()+ "::getHighLevelState() should not be called!");
    }

}
