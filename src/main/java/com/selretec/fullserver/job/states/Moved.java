/*
 * Permissive job state that any previous state may enter. It reports Warning health and the
 * Reversing high-level state, and allows delete, start, edit and failover. One constructor takes
 * only the job, and the other also passes a state to the base as the next transition.
 */
package com.selretec.fullserver.job.states;

import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class Moved extends JobStateBase
{

    public Moved(FullServerJob job)
    {
        super(job);
    }

    public Moved(FullServerJob job, JobStateBase nextStateTransition)
    {
        super(job, nextStateTransition);
    }

    @Override
    public Health getHealth()
    {
        return Health.WARNING;
    }

    @Override
    public boolean isTransitionAllowed(JobStateBase previousState)
    {
        return true;
    }

    @Override
    public String getHighLevelState()
    {
        return HighLevelState.Reversing.toString();
    }

    @Override
    public boolean canDelete()
    {
        return true;
    }

    @Override
    public boolean canStart()
    {
        return true;
    }

    @Override
    public boolean canEdit()
    {
        return true;
    }

    @Override
    public boolean canFailover()
    {
        return true;
    }
}
