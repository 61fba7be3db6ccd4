/*
 * Fault state for a target engine service problem that reports ERROR health under the
 * EngineServiceError high-level state.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class TargetEngineCommunicationError extends JobFaultBase {

    public TargetEngineCommunicationError(IJob job) {
        super(job);
    }

    @Override
    public Health getHealth() {
        return Health.ERROR;
    }

    @Override
    public String getHighLevelState() {
        return HighLevelState.EngineServiceError.toString();
    }

}
