/*
 * Final state of a full-server reverse job after restore. It reports OK health under the Restored
 * high-level state and leaves every other check to JobStateBase.
 */
package com.selretec.fullserver.job.states;

import com.selretec.fullserver.job.FullServerReverseJob;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FullServerJobRestored extends JobStateBase {

	public FullServerJobRestored(FullServerReverseJob job) {
		super(job);
	}	
	
	@Override
	public Health getHealth() {
		return Health.OK;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Restored.toString();
	}
	

}
