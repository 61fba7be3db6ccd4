/*
 * Job state for an engine service error: UNKNOWN health with the EngineServiceError label. Delete
 * and stop are always allowed. Start depends on the non-recoverable-error check and failover on
 * the license-error check.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class JobErrorStopped extends JobStateBase {
	public JobErrorStopped(IJob job) {
		super(job, null, null);
	}

	/**
	 * Constructor for job transitions
	 * @param nextStateTransition state to be transitioned to next
	 */
	public JobErrorStopped(IJob job, JobStateBase nextStateTransition) {
		super(job, nextStateTransition);
	}

	@Override
	public Health getHealth() {
		return Health.UNKNOWN;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.EngineServiceError.toString();
	}

	@Override
	public boolean canStart() {
		return !getJob().jobInNonRecoverableError();
	}

	@Override
	public boolean canDelete() {
		return true;
	}

	@Override
	public boolean canStop() {
		return true;
	}

	/**
	 * Accepts any previous state, so a job can move here from anywhere.
	 */
	@Override
	public boolean isTransitionAllowed(JobStateBase previousState) {
		return true;
	}

	@Override
	public boolean canFailover() {
		return !getJob().jobLicenseError();
	}	
}
