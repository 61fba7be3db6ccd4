/*
 * Job state for a stopped job with UNKNOWN health. It always allows delete and edit, allows start
 * unless the job is in a non-recoverable error, and allows failover unless the job has a license
 * error. The second constructor also hands a follow-on transition to the base class.
 */
package com.selretec.job.states;

import com.selretec.job.IJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class Stopped extends JobStateBase {

    public Stopped(IJob job) {
        super(job);
    }

    public Stopped(IJob job, JobStateBase nextStateTransition) {
        super(job, nextStateTransition);
    }

    @Override
    public Health getHealth() {
        return Health.UNKNOWN;
    }

    @Override
    public String getHighLevelState() {
        return HighLevelState.Stopped.toString();
    }

    @Override
    public boolean canStart() {

        return !getJob().jobInNonRecoverableError();
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public boolean canFailover() {

        return !getJob().jobLicenseError();
    }

    @Override
    public boolean canEdit() {
        return true;
    }
}
