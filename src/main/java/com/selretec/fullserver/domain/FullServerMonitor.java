/*
 * Runs one monitoring pass for a full-server job and publishes what it found into the job's
 * statistics and status. When the persisted high-level state is FailedOver, FailingOver or
 * Deleting, it clears offline and activation low-level states, resets the overlay error to Nominal
 * and adds cutover progress without probing. Otherwise it probes the target, then the source,
 * through a per-cycle ProbeSequencer, lets the sequencer restart the job, and may queue
 * re-protection. The four probe-result fields persist between cycles, so statistics and status
 * built after the probes reflect this cycle, while skipped probes leave earlier values in place.
 */
package com.selretec.fullserver.domain;

import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.common.utils.job.ProductInfoLowLevelStates;
import com.selretec.credential.CredentialService;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.job.states.FullServerStopping;
import com.selretec.fullserver.job.states.OverlayStateHandler;
import com.selretec.fullserver.job.states.Protecting;
import com.selretec.fullserver.job.states.Starting;
import com.selretec.job.domain.EventTuple;
import com.selretec.job.domain.ServerStatus;
import com.selretec.job.states.CoreConnectionDetailsFactory;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.InsufficientCredentialsError;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.Nominal;
import com.selretec.job.states.StartingFailed;
import com.selretec.job.states.Stopped;
import com.selretec.job.states.StoppingFailed;
import com.selretec.linuxmanagement.engine.CoreEngineLocal;
import com.selretec.uvra.job.states.Stopping;

import contract.jobs.doubletake.CutoverDetails;

import fullserver.contract.jobs.doubletake.FullServerJobDetails;

import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionDetails;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatistics;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;

public class FullServerMonitor {

	private final FullServerJob job;
	private final CoreConnectionDetailsFactory coreConnectionDetailsFactory;
	private final CoreEngineLocal coreEngineLocal;
	private OverlayStateHandler overlayStateHandler;
	private final CredentialService credentialService;

	public FullServerMonitor(FullServerJob job, CoreConnectionDetailsFactory coreConnectionDetailsFactory,
			CoreEngineLocal coreEngineLocal, CredentialService credentialService,
			OverlayStateHandler overlayStateHandler) {
		this.job = job;
		this.coreConnectionDetailsFactory = coreConnectionDetailsFactory;
		this.coreEngineLocal = coreEngineLocal;
		this.credentialService = credentialService;
		this.overlayStateHandler = overlayStateHandler;
	}

	/**
	 * Does no probing, so statistics and status come from whatever probe results the fields
	 * already hold.
	 */
	public void olddoOneRefreshCycle() {
		updateJobStatus();
		job.getJobInfo().setStatistics(buildJobStatistics());
		updateJobStats();
	}

	public void doOneRefreshCycle() {
		if ((jobIsInState(HighLevelState.FailedOver) || jobIsInState(HighLevelState.Deleting)) 
				|| jobIsInState(HighLevelState.FailingOver)) {
			// No probes run in these states, so the statistics below are built from probe results
			// stored in earlier cycles.
			clearLowLevelStates();
			job.setOverlayErrorState(new Nominal(job));
			job.getJobInfo().setStatistics(buildJobStatistics());
			// Must follow setStatistics: it reads the statistics back and needs the
			// FullServerJobDetails that buildJobStatistics always attaches.
			setCutoverDetails(job.getJobInfo().getStatistics());
			updateJobStatus();
			updateJobStats();
		} else {
			updateJobStatus();	
			
			ProbeSequencer probeSequencer = new ProbeSequencer(job, overlayStateHandler);
			
			// The target is probed before the source, and both resulting statuses decide together
			// whether the sequencer restarts the job.
			ServerStatus targetStatus = probeTargetStatus(probeSequencer);
			ServerStatus sourceStatus = probeSourceAndConnection(probeSequencer);
			
			probeSequencer.restartJobWhenAllErrorsCleared(targetStatus, sourceStatus);
			
			// Built after both probes so the connection and target info captured in this cycle are
			// included.
			job.getJobInfo().setStatistics(buildJobStatistics());			
			
			reconstituteJobIfNeeded();
			
			updateJobStats();
			
		}

	}

	/**
	 * Gives up early when no reconstitution is flagged or the job is in an error state. Credential
	 * or license failures return without clearing the flag, so later cycles try again. Only when
	 * credentials, the appliance license and the source license all pass is the flag cleared and a
	 * Starting state, built with Protecting and StartingFailed, queued.
	 */
	void reconstituteJobIfNeeded() {
		if (job.getNeedsToBeReconstituted() == false) {
			return;
		}
		if (job.stateIsError())
			return;
		job.getJobLog().info("Reconstituting job " + job.getName());
		job.getStateDriver().removeJobLevelExtendedLowLevelState(
				LowLevelStateMessageId.LowLevelStateTargetEngineServiceOffline.toString());
		
		if (validCredentials() == false) {
			job.setNeedsToBeReconstituted(true);
			// Sets the credentials error only once, so repeated cycles with bad credentials do not
			// replace the overlay state or repeat the log line.
			if (job.isInsufficientCredentialsError() == false) {
				job.getJobLog().info("Credentials are not valid. Please update them.");
				job.setOverlayErrorState(new InsufficientCredentialsError(job));
			}
			return;
		}
		
		if (job.getDao().isLicenseValid() == false) {
			setJobInStoppedState("Appliance");
		} else if (job.isSourceLicenseValid() == false){
			setJobInStoppedState("Source");
		} else {
			job.getJobLog().info("Attempting to re-protect job " + job.getName());
			JobStateBase reconstitutedState = new Starting(job, new Protecting(job), new StartingFailed(job));
			job.setNeedsToBeReconstituted(false);
			job.getStateDriver().enqueueStateTransition(reconstitutedState);
		}
	}

	/**
	 * Skips queuing when the job is already Stopping or Stopped, so repeated cycles with an
	 * invalid license do not stack stop transitions; machine names which license failed in the log
	 * line.
	 */
	private void setJobInStoppedState(String machine) {
		if (job.currentStateIs(Stopping.class) == false && job.currentStateIs(Stopped.class) == false) {
			job.getJobLog().info(machine + " license is invalid, job " + job.getName() + " will be stopped.");	
			JobStateBase  reconstitutedState = new FullServerStopping(job, new Stopped(job), new StoppingFailed(job));
			job.getStateDriver().enqueueStateTransition(reconstitutedState);
		}
		
	}
	
	private boolean validCredentials() {
		if (credentialService.getProductInfoToVerifyCredentials(job) == false) {
			return false;
		}
		return true;
	}
	
	/**
	 * Probe results kept across cycles: connectionInfo and reverseTargetInfo come from the source
	 * probe, primaryTargetInfo from the target engine probe, reverseConnectionInfo from the target
	 * backup-connection probe. Each is overwritten only when its probe runs.
	 */
	private ConnectionInfo connectionInfo= null;
	private ConnectionInfo reverseConnectionInfo = null;
	private ArrayOfTargetStateInfo primaryTargetInfo = null;
	private ArrayOfTargetStateInfo reverseTargetInfo = null;

	/**
	 * The engine probe always runs; the connection probe runs only when the state gathers
	 * telemetry and the job is not already in error because of the target. A NeedRestarting result
	 * from the engine probe wins over the later result: for example, engine NeedRestarting
	 * followed by any other connection status still returns NeedRestarting. Otherwise the later
	 * result is returned, which equals the first when the connection probe is skipped.
	 */
	private ServerStatus probeTargetStatus(ProbeSequencer probeSequencer) {
		
			// We always probe for the target engine being available.
			EventTuple targetEngineEventTuple = FullServerTargetProbeHandler.probeTargetEngine(coreEngineLocal);
			primaryTargetInfo = targetEngineEventTuple.targetInfo;
			ServerStatus targetStatusBeforeConnectionChecking = probeSequencer.processTargetEvent(targetEngineEventTuple, FullServerTargetProbeHandler.getTargetProductInfo());
			ServerStatus targetStatusAfterConnectionChecking = targetStatusBeforeConnectionChecking;

			if (job.stateShouldGatherTelemetry() && !job.jobInErrorBecauseOfTarget()) {
				EventTuple targetEventTuple = FullServerTargetProbeHandler.probeTargetAndBackupConnection(job, coreEngineLocal);
				reverseConnectionInfo = targetEventTuple.connectionInfo;
				targetStatusAfterConnectionChecking = probeSequencer.processTargetEvent(targetEventTuple, FullServerTargetProbeHandler.getTargetProductInfo());
			}
			if (targetStatusBeforeConnectionChecking != ServerStatus.NeedRestarting) { 
				return targetStatusAfterConnectionChecking;
			}
			return targetStatusBeforeConnectionChecking;
	}

	/**
	 * Same rule as the target side: the source engine check always runs, the connection probe only
	 * when telemetry is gathered and the source is not the cause of an error, and an engine-level
	 * NeedRestarting is never overridden.
	 */
	private ServerStatus probeSourceAndConnection(ProbeSequencer probeSequencer) {
			
			// We always probe for the source engine being available
			EventTuple sourceEngineStatusEventTuple = FullServerSourceProbeHandler.checkSourceEngineStatus(job);
			ServerStatus sourceStatusBeforeConnectionChecking = probeSequencer.processSourceEvent(sourceEngineStatusEventTuple );
			ServerStatus sourceStatusAfterConnectionChecking = sourceStatusBeforeConnectionChecking;

			if (job.stateShouldGatherTelemetry() && !job.jobInErrorBecauseOfSource() ) {
				EventTuple sourceEventTuple = FullServerSourceProbeHandler.probeSourceAndConnection(job);
				connectionInfo = sourceEventTuple.connectionInfo;
				 reverseTargetInfo = sourceEventTuple.targetInfo;
				sourceStatusAfterConnectionChecking = probeSequencer.processSourceEvent(sourceEventTuple);
			}
			if (sourceStatusBeforeConnectionChecking != ServerStatus.NeedRestarting) {
				return sourceStatusAfterConnectionChecking;
			}
			return sourceStatusBeforeConnectionChecking;
	}

	
	void updateJobStatus() {
		JobStatus jobStatus = job.getJobInfo().getStatus();
		job.getStateDriver().updateGivenJobStatus(jobStatus);
	}

  	/**
  	 * Compares the persisted high-level state string with the enum name; with no persisted state
  	 * the answer is false.
  	 */
  	private boolean jobIsInState(HighLevelState state) {
  		return (job.getPersistedState() != null && job.getPersistedState().getHighLevel().equals(state.toString()));
  	}

	/**
	 * Needs both the source connection info and the primary target info. Without them the
	 * permillage is set to -1 and the target state to an empty string. Mirror permillage is in
	 * thousandths, so 500 means half mirrored.
	 */
	void updateJobStats() {
		JobStatus jobStatus = job.getJobInfo().getStatus();
		if (null != connectionInfo && null != primaryTargetInfo) {
			CoreConnectionDetails ccd = coreConnectionDetailsFactory.buildCoreConnectionDetails(connectionInfo, primaryTargetInfo);
			jobStatus.setPermillageComplete((int) ccd.getMirrorPermillage().shortValue());
			jobStatus.setTargetState(coreConnectionDetailsFactory.toTargetDataState(ccd).name());			
		} else {
			jobStatus.setPermillageComplete(-1);
			jobStatus.setTargetState("");
		}
	}

	
		/**
		 * Protection details are built only when both connectionInfo and primaryTargetInfo are
		 * set, and the factory is called twice, once for each holder. Backup details need both
		 * reverse fields. The FullServerJobDetails object is always attached, even when empty,
		 * which setCutoverDetails relies on.
		 */
		public JobStatistics buildJobStatistics() {	
		JobStatistics jobStats = new JobStatistics();
		FullServerJobDetails fullserverJobDetails = new FullServerJobDetails();
		
		if (null != connectionInfo && null != primaryTargetInfo) {
			fullserverJobDetails.setProtectionConnectionDetails(coreConnectionDetailsFactory.buildCoreConnectionDetails(connectionInfo, primaryTargetInfo));
			jobStats.setCoreConnectionDetails(coreConnectionDetailsFactory.buildCoreConnectionDetails(connectionInfo, primaryTargetInfo));
			
		}
		
		if (null != reverseConnectionInfo && null != reverseTargetInfo) {
			fullserverJobDetails.setBackupConnectionDetails(coreConnectionDetailsFactory.buildCoreConnectionDetails(reverseConnectionInfo, reverseTargetInfo));
		}
		
		jobStats.setFullServerJobDetails(fullserverJobDetails);
		return jobStats;
	
	}


	/**
	 * Progress and stage come from the job's SSM percentage and cutover stage values.
	 */
	private void setCutoverDetails(JobStatistics jobStats) {
		CutoverDetails cutoverDetails = new CutoverDetails();
		cutoverDetails.setPercentComplete(job.getSsmPercentage());
		cutoverDetails.setState(job.getSsmCutoverstage());
		jobStats.getFullServerJobDetails().setCutoverDetails(cutoverDetails);
	}


	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	
	/**
	 * Removes the source engine, source management, activation code and target engine offline
	 * states so they do not linger while the job is failed over, failing over or deleting.
	 */
	private void clearLowLevelStates() {
		job.getStateDriver().removeJobLevelExtendedLowLevelState(
				LowLevelStateMessageId.LowLevelStateSourceEngineServiceOffline.toString());
		job.getStateDriver().removeJobLevelExtendedLowLevelState(
				LowLevelStateMessageId.LowLevelStateSourceManagementServiceOffline.toString());
		job.getStateDriver().removeJobLevelExtendedLowLevelState(
				ProductInfoLowLevelStates.LowLevelStateActivationCodeInvalid.toString());		
		job.getStateDriver().removeJobLevelExtendedLowLevelState(
				LowLevelStateMessageId.LowLevelStateTargetEngineServiceOffline.toString());
	}

}
