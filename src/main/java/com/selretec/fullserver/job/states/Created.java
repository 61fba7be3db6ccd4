/*
 * Initial state of a full-server job: it reports warning health under the Created high-level state
 * and does no work of its own. It answers yes to each of the delete, start and edit checks, so any
 * of those can follow it.
 */
package com.selretec.fullserver.job.states;

import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class Created extends JobStateBase {

	public Created(FullServerJob job) {
		super(job);
	}

	public Created(FullServerJob job, JobStateBase nextStateTransition) {
		super(job, nextStateTransition);
	}	
	
	@Override
	public Health getHealth() {
		return Health.WARNING;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Created.toString();
	}	
	
	@Override
	public boolean canDelete() {
		return true;
	}
	
	
	@Override
	public boolean canStart() {
		return true;
	}
	
	@Override
	public boolean canEdit() {
		return true;
	}	
	
}
