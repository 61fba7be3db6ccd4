/*
 * Error state reached when a restore fails, accepting any JobBase. It reports error health under
 * RestoreFailed, and its one capability override allows the job to be deleted.
 */
package com.selretec.fullserver.job.states;

import com.selretec.job.JobBase;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FullServerRestoreFailed extends JobStateBase {

	public FullServerRestoreFailed(JobBase jobBase) {
		super(jobBase);
	}	

	@Override
	public Health getHealth() {
		return Health.ERROR;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.RestoreFailed.toString();
	}
	
	@Override
	public boolean canDelete() {
		return true;
	}
}
