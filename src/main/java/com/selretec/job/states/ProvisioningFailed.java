/*
 * Job state for a failed provisioning step that reports ERROR health under the Provisioning
 * high-level state and allows the job to be deleted.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class ProvisioningFailed extends JobStateBase {

    public ProvisioningFailed(IJob job) {
        super(job);
    }

    @Override
    public Health getHealth() {
        return Health.ERROR;
    }

    @Override
    public String getHighLevelState() {
        return HighLevelState.Provisioning.toString();
    }

    @Override
    public boolean canDelete() {
        return true;
    }

}
