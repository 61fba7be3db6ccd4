/*
 * Job state that asks the core engine to pause transmission on the job's current connection and
 * then logs the outcome. It reports WARNING health and is entered only from a state whose canPause
 * allows it.
 */
package com.selretec.uvra.job.states;

import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.UvraIScsiJob;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class Pausing extends JobStateBase {

	public Pausing(UvraIScsiJob job) {
		super(job);
	}

	public Pausing(UvraIScsiJob job, JobStateBase nextStateTransition) {
		super(job, nextStateTransition);
	}

	@Override
	public void doRun() throws Exception {
		boolean failed = false;
		UvraIScsiJob job = (UvraIScsiJob) getJob();

		CoreEngineProvider coreEngineProvider = new CoreEngineProvider(
				job.getServiceGateway(), job.getLocalCoreEngine(), job.getId(),
				job.getSourceAddress(), job.getJobInfo().getOptions()
						.getCoreConnectionOptions().getTargetAddress());

		ConnectionIdentifiers currentConnectionIdentifiers = getJob()
				.getConnectionIdentifiersProbingIfNotValid();
		// The identifiers are probed when not valid. If they are still unset, or the guid is not
		// valid, no pause request is sent, and failed selects the warning log instead of the info
		// log.
		if (!currentConnectionIdentifiers.hasBeenSet()) {
			job.getJobLog()
					.info("pause transmission has been requested but there is no connection identifiers available");
			failed = true;
		} else {
			if (currentConnectionIdentifiers.hasValidConnectionGuid()) {
				coreEngineProvider.pauseTransimission(currentConnectionIdentifiers.getConnectionGuid());
			} else {
				job.getJobLog()
						.info("pause transmission has been requested but the connection guid is not valid: "
								+ currentConnectionIdentifiers.getConnectionGuid());
				failed = true;
			}
		}

		if (!failed) {
			job.getJobLog().info("Paused job " + job.getId());
		} else {
			job.getJobLog().warn(
					"Attempt to pause job " + job.getId() + " completed.");
		}
	}

	@Override
	public Health getHealth() {
		return Health.WARNING;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Pausing.toString();
	}
	

	@Override
	public boolean isTransitionAllowed(JobStateBase previousState) {
		// The previous state decides; for example, a Protecting state whose statistics show
		// transmission already paused returns false, so Pausing is refused.
		return previousState.canPause();
	}

}
