/*
 * Fault state for an unrecoverable target error that reports ERROR health and takes its high-level
 * state from the job's current state.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class TargetUnrecoverableError extends JobFaultBase {

    public TargetUnrecoverableError(IJob job) {
        super(job);
    }


	@Override
	public Health getHealth() {
		return Health.ERROR;
	}

    @Override
    public String getHighLevelState() {
     	
       return getJob().getCurrentState();
    }
}
