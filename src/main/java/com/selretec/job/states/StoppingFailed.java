/*
 * Job state for a failed stop that reports ERROR health under the Stopping high-level state. It
 * allows both delete and another stop attempt.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class StoppingFailed extends JobStateBase {

    public StoppingFailed(IJob job) {
        super(job);
    }

    @Override
    public Health getHealth() {
        return Health.ERROR;
    }

    @Override
    public String getHighLevelState() {
        return HighLevelState.Stopping.toString();
    }

    @Override
    public boolean canStop() {
        return true;
    }

    @Override
    public boolean canDelete() {
        return true;
    }

}
