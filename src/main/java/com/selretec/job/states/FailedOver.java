/*
 * Job state after a failover. It reports WARNING health under FailedOver and allows delete.
 * Reverse is allowed only for jobs of type JobTypeNames.LINUXFULLSERVERFAILOVERJOBTYPE that have a
 * backup connection option and can reach the source.
 */
package com.selretec.job.states;

import com.selretec.common.utils.job.JobTypeNames;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FailedOver extends JobStateBase {
	/**
	 * Set once the failure has been logged, so repeated failed probes stay quiet unless the status
	 * last showed reverse as enabled.
	 */
	private boolean isLogMessageDone = false;
    public FailedOver(IJob job) {
        super(job);
    }

    @Override
    public Health getHealth() {
        return Health.WARNING;
    }

    @Override
    public String getHighLevelState() {
        return HighLevelState.FailedOver.toString();
    }

    @Override
    public boolean canDelete() {
        return true;
    }
    
	/**
	 * Probes the source through the reverse address by requesting product info, and any exception
	 * turns reverse off. The status flag is read first so that logging happens only on a change.
	 * For example, a previous value of false followed by a reachable source logs one info line.
	 */
	@Override
	public boolean canReverse() {
		if (!getJob().getJobInfo().getJobType().equals(JobTypeNames.LINUXFULLSERVERFAILOVERJOBTYPE.value())) {
			return false;
		}

		// This cast relies on the job-type check above.
		FullServerJob fullServerJob = (FullServerJob) getJob();

		boolean previousValue = fullServerJob.getJobInfo().getStatus()
				.isCanReverse();
		try {
			if (!fullServerJob.getJobInfo().getOptions()
					.getFullServerFailoverOptions()
					.isCreateBackupConnection()) {
				return false;
			}

			fullServerJob.getSourceManagementServiceUsingReverseAddress()
					.getProductInfo();
			if (previousValue == false) {
				getJob().getJobLog().info(
						"Able to communicate with source server. Reverse is enabled for server : "
								+ fullServerJob.getSourceReservedAddress());
			}
			return true;

		} catch (Exception e) {
			if (isLogMessageDone == false || previousValue == true)
			{
				getJob().getJobLog()
						.error("Unable to communicate with source server. Reverse is disabled for server : "
								+ fullServerJob.getSourceReservedAddress());
				isLogMessageDone = true;
			}
			return false;
		}
	}
}
