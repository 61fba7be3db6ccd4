/*
 * Resumes a paused full-server job by asking the core engine to resume both the forward
 * transmission and the reverse connection, each named by a connection GUID taken from the job. The
 * run picks engine addresses from the failover options, then handles the forward and reverse
 * connections in turn and independently, so a problem with one does not stop the attempt on the
 * other. Problems are logged rather than thrown, and only change the closing log line.
 */
package com.selretec.fullserver.job.states;

import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.ConnectionIdentifiers;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

/**
 * Reports Warning health and the Resuming high-level state while it runs, and can be entered only
 * from a state whose canStart is true.
 */
public class FullServerResuming extends JobStateBase
{

    public FullServerResuming(FullServerJob job, JobStateBase successState, JobStateBase failState)
    {
        super(job, successState, failState);
    }

    @Override
    public void doRun() throws Exception
    {
        // Set by any missing or invalid identifier. It decides only which closing message is
        // logged, and the method returns normally either way.
        boolean failed = false;
        FullServerJob job = (FullServerJob) getJob();

        job.getJobLog().info("Resuming job " + job.getId());

        CoreEngineProvider coreEngineProvider;

        // The same engine addresses as in Pausing: reserved ones only when a backup connection is
        // configured.
        if (job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection())
        {
            coreEngineProvider = new CoreEngineProvider(job.getDao().getServiceGateway(),
                    job.getDao().getLocalCoreEngine(), job.getId(),
                    job.getJobInfo().getOptions().getSystemStateOptions().getSourceReservedAddress(),
                    job.getJobInfo().getOptions().getSystemStateOptions().getTargetReservedAddress());
        }
        else
        {
            coreEngineProvider = new CoreEngineProvider(job.getDao().getServiceGateway(),
                    job.getDao().getLocalCoreEngine(), job.getId(),
                    job.getInfo().getSourceAddress(),
                    job.getInfo().getJobOptions().getCoreConnectionOptions().getTargetAddress());
        }

        // The forward and reverse steps below both run even if this one fails, so a missing
        // forward GUID still lets the reverse connection be resumed.
        ConnectionIdentifiers currentConnectionIdentifiers = getJob().getConnectionIdentifiersProbingIfNotValid();

        // Identifiers that were never set leave nothing to resume. Set identifiers with an invalid
        // GUID fall to the last branch, which logs the GUID value.
        if (! currentConnectionIdentifiers.hasBeenSet())
        {
            job.getJobLog().info("resume transmission has been requested but there is no connection identifiers available");
            failed = true;
        }
        else if (currentConnectionIdentifiers.hasValidConnectionGuid())
        {
        coreEngineProvider.resumeTransimission(currentConnectionIdentifiers.getConnectionGuid());
    }
        else
        {
            job.getJobLog().info("resume transmission has been requested but the connection guid is not valid: " + currentConnectionIdentifiers.getConnectionGuid());
            failed = true;
}

        ConnectionIdentifiers reverseConnectionIdentifiers = getJob().getReverseConnectionIdentifiersProbingNotValid();

        if  (! reverseConnectionIdentifiers.hasBeenSet())
        {
            job.getJobLog().info("reverse connection resume has been requested but there is no connection identifiers available");
            failed = true;
        }
        else if (reverseConnectionIdentifiers.hasValidConnectionGuid())
{
            coreEngineProvider.resumeReverseTransimission(reverseConnectionIdentifiers.getConnectionGuid());
}
        else
        {
            job.getJobLog().info("reverse connection resume has been requested but the reverse connection guid is not valid: " + reverseConnectionIdentifiers.getConnectionGuid());
            failed = true;
}

        if (! failed)
        {
            job.getJobLog().info("Resumed job " + job.getId());
        }
            else
            {
            // Reached when at least one of the two resumes was skipped. The job is only warned
            // about here, not moved to a failed state.
            job.getJobLog().warn("Attempt to resume job " + job.getId() + " completed.");
        }
    }

    @Override
    public Health getHealth()
    {
        return Health.WARNING;
    }

    @Override
    public String getHighLevelState()
    {
        return HighLevelState.Resuming.toString();
    }

    @Override
    public boolean isTransitionAllowed(JobStateBase previousState)
    {
        return previousState.canStart();
    }

}
