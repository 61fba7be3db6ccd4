/*
 * Job state for a failed delete: it reports ERROR health under the Deleting high-level state and
 * still allows another delete.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class DeletingFailed extends JobStateBase {
	public DeletingFailed(IJob job) {
		super(job);
	}

	@Override
	public Health getHealth() {
		return Health.ERROR;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Deleting.toString();
	}

	@Override
	public boolean canDelete() {
		return true;
	}
	
}
