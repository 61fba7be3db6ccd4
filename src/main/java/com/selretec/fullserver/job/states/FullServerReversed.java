/*
 * Passive job state with no run logic of its own that reports Warning health and the Reversing
 * high-level state, built from the job alone with no success or fail state.
 */
package com.selretec.fullserver.job.states;

import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FullServerReversed extends JobStateBase
{

    public FullServerReversed(FullServerJob job)
    {
        super(job);
    }

    @Override
    public Health getHealth()
    {
        return Health.WARNING;
    }

    @Override
    public String getHighLevelState()
    {
        return HighLevelState.Reversing.toString();
    }

}
