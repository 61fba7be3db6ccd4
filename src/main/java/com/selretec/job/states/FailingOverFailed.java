/*
 * Job state for a failed failover: ERROR health, FailoverFailed high-level state, and delete
 * allowed. Other capabilities are inherited from JobStateBase.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FailingOverFailed extends JobStateBase {
	public FailingOverFailed(IJob job) {
		super(job);
	}

	@Override
	public Health getHealth() {
		return Health.ERROR;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.FailoverFailed.toString();
	}

	@Override
	public boolean canDelete() {
		return true;
	}
}
