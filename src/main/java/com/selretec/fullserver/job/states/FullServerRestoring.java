/*
 * Restoring step of a full-server job. It accepts any previous state, reports warning health under
 * the Restoring high-level state, and its start message names the job id. Its setup registers a
 * single build of a target state realizable made from the job log alone.
 */
package com.selretec.fullserver.job.states;

import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.realizables.FullServerTargetState;
import com.selretec.job.IJob;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.states.RealizableWorkState;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FullServerRestoring extends RealizableWorkState {
	
	public FullServerRestoring(FullServerJob job, JobStateBase successState, JobStateBase failState) {
		super(job, successState, failState);
	}

	@Override
	public Health getHealth() {
		return Health.WARNING;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Restoring.toString();
	}

	@Override
	public boolean isTransitionAllowed(JobStateBase previousState) {
		// Any previous state is accepted; its capability checks are not consulted.
		return true;
	}
	
	@Override
	public String getMessageRunBeginning() {
		return "Rebooting the target server after reverse failover " + getJob().getId();
	}	
	
	@Override
	protected void setupRealizables(IJob genericJob) {
		
		FullServerJob job = (FullServerJob)genericJob;
		
		Realizable targetServerReboot = new FullServerTargetState( job.getJobLog());
		this.getSequencer().build(targetServerReboot);
	}
}
