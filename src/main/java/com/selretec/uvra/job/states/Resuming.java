/*
 * Job state that asks the core engine to resume transmission on the job's current connection.
 * doRun reads the connection identifiers and calls resumeTransimission only when identifiers are
 * set and the connection GUID is valid. A failed check is logged as a warning rather than thrown,
 * so the state's run still completes.
 */
package com.selretec.uvra.job.states;

import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.UvraIScsiJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class Resuming extends JobStateBase {

	public Resuming(UvraIScsiJob uvraIScsiJob) {
		super(uvraIScsiJob);
	}

	public Resuming(UvraIScsiJob uvraIScsiJob, JobStateBase nextStateTransition) {
		super(uvraIScsiJob, nextStateTransition);
	}

	@Override
	public void doRun() throws Exception
	{
		// Set by either failed check. It chooses between the info log and the warning at the end.
		boolean failed = false;
		UvraIScsiJob job = (UvraIScsiJob) getJob();
		CoreEngineProvider coreEngineProvider = new CoreEngineProvider(job.getServiceGateway(), job.getLocalCoreEngine(),
				job.getId(), job.getSourceAddress(), job.getJobInfo().getOptions().getCoreConnectionOptions().getTargetAddress());
		// The job probes for fresh identifiers when its stored set is not valid. The two checks
		// below still apply to whatever comes back.
		ConnectionIdentifiers currentConnectionIdentifiers = getJob().getConnectionIdentifiersProbingIfNotValid();
		
		if (!currentConnectionIdentifiers.hasBeenSet())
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
			job.getJobLog().info("resume transmission has been requested but the connection guid is not valid: "
					+currentConnectionIdentifiers.getConnectionGuid());
			failed = true;
		}
		if (!failed)
		{
			job.getJobLog().info("Resumed job " + job.getId());
		}
				else
		{
			job.getJobLog().warn("Attempt to resume job " + job.getId() + " failed.");
		}
	}

	@Override
	public Health getHealth() {
		// Reports WARNING health, as Starting and Stopping do.
		return Health.WARNING;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Resuming.toString();
	}

	@Override
	public boolean isTransitionAllowed(JobStateBase previousState)
	{
		// Entry is allowed from any state that permits starting, the same rule Starting uses.
		return previousState.canStart();
	}
}
