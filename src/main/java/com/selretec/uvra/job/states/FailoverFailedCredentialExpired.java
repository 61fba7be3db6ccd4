/*
 * The state FailingOver switches to when the VIM credential check fails. Its health is ERROR and
 * its high-level state is FailoverFailed. Running it records a job-level ERROR entry with the
 * credential-expired message id, which FailingOver removes after a later check passes. Because
 * canFailover returns true, a new failover may start from here.
 */
package com.selretec.uvra.job.states;

import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.UvraIScsiJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FailoverFailedCredentialExpired extends JobStateBase {

	public FailoverFailedCredentialExpired(UvraIScsiJob job) {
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
	public boolean canFailover() {
		return true;
	}

	@Override
	public boolean canDelete() {
		return true;
	}
	
	@Override
	public void doRun() throws Exception {
		log.info("Failing over of job " + getJob().getId() + " has failed because of invalid vmware credentials");
		// The entry is keyed by the credential-expired message id, the same id FailingOver passes
		// to removeJobLevelExtendedLowLevelState.
		ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
		extendedLowLevel.setHealth(Health.ERROR);
		extendedLowLevel.setMessageId(LowLevelStateMessageId.LowLevelStateCredentialExpired.toString());
		((UvraIScsiJob)getJob()).getStateDriver().addJobLevelExtendedLowLevelState(extendedLowLevel);
	}

	

}
