/*
 * Fault state that reports ERROR health under CredentialsRequired. It is built without success or
 * fail states.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class InsufficientCredentialsError extends JobFaultBase {
	public InsufficientCredentialsError(IJob job) {
		super(job);
	}
	
	@Override
	public Health getHealth() {
		return Health.ERROR;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.CredentialsRequired.toString();
	}
}
