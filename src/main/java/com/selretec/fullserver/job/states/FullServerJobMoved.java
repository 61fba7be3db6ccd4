/*
 * Drives the move that its messages describe as creating a job on the source to reverse. It
 * reports unknown health under the Reversing high-level state. setupRealizables reaches the core
 * engine through the reserved source and target addresses. It registers deletion of a
 * source-restore-required realizable, then the build of a move-job realizable driven by a job
 * manager service provider carrying the job info and the given credentials. Any previous state may
 * enter, and after the run the job deletes itself.
 */
package com.selretec.fullserver.job.states;

import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.realizables.FullServerMoveJob;
import com.selretec.job.IJob;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.serviceproviders.JobManagerServiceProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.states.RealizableWorkState;

import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;

public class FullServerJobMoved extends RealizableWorkState {

	/**
	 * Given at construction and used only to build the job manager service provider.
	 */
	private JobCredentials jobCredentials;
	
	public FullServerJobMoved(FullServerJob job, JobCredentials jobCredentials, 	JobStateBase successTransition,
			JobStateBase failTransition) {
		
		super(job, successTransition, failTransition);
		this.jobCredentials = jobCredentials;
	}
	
	@Override
	public boolean isTransitionAllowed(JobStateBase previousState) {
		return true;
	}	

	@Override
	public Health getHealth() {
		return Health.UNKNOWN;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Reversing.toString();
	}
	
	@Override
	public String getMessageRunBeginning() {
		return "Creating job on the source to reverse";
	}	
	
	@Override
	public String getMessageRunCompleted() {
		return "Restored " + getJob().getId() ;
	}	
	@Override
	public String getMessageRunException() {
		return "Unable to create reverse job";
	}	
	
	@Override
    public void onAfterDoRun() {
		FullServerJob job = (FullServerJob)getJob();
		job.delete();
    }
	
	@Override
	protected void setupRealizables(IJob genericJob) throws Exception {
		
		FullServerJob job = (FullServerJob)genericJob;
		
		// The reserved addresses are always used here, with no check of the backup connection
		// option.
		CoreEngineProvider coreEngineProvider = new CoreEngineProvider(
				job.getDao().getServiceGateway(),
				job.getDao().getLocalCoreEngine(), 
				job.getId(),
				job.getJobInfo().getOptions().getSystemStateOptions().getSourceReservedAddress(), 
				job.getJobInfo().getOptions().getSystemStateOptions().getTargetReservedAddress());
		JobConnectionProvider jobConnectionProvider = new JobConnectionProvider(coreEngineProvider);
		Realizable sourceRestoreRequiredSet = new SourceRestoreRequired(coreEngineProvider, job.getJobLog(),jobConnectionProvider);

		JobManagerServiceProvider managementServiceProvider = new JobManagerServiceProvider(
				job.getDao().getServiceGateway(),
				job.getIdAsGuid(),
				job.getSourceAddress(),
				job.getJobInfo(),
				jobCredentials,
				job.getJobLog());

		Realizable fullserverMoveJob = new FullServerMoveJob(managementServiceProvider, job.getJobLog()); 
		
		// Removal of the restore-required realizable is registered before the move-job build.
		this.getSequencer().delete(sourceRestoreRequiredSet);
		getSequencer().build(fullserverMoveJob);
	}
}
