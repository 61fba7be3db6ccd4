/*
 * Fault state for a server communication error that reports ERROR health and the
 * ServerCommunicationError high-level state to callers.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class ServerCommunicationError extends JobFaultBase {

    public ServerCommunicationError(IJob job) {
        super(job);
    }

    @Override
    public Health getHealth() {
        return Health.ERROR;
    }

    @Override
    public String getHighLevelState() {
        return HighLevelState.ServerCommunicationError.toString();
    }

}
