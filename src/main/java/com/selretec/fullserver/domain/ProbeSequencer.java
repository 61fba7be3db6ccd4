/*
 * Turns probe events about the target and source servers into ServerStatus values and overlay
 * faults for one FullServerJob. Target events go through processTargetEvent and source events
 * through processSourceEvent. Both results are then passed to restartJobWhenAllErrorsCleared,
 * which returns the job to its correct state only when neither side reports Error and at least one
 * reports NeedRestarting. The shared OverlayStateHandler records which overlay faults are marked.
 * The methods here mark and clear faults there, and add or remove extended low-level states on the
 * job's state driver so they appear with the job. Any event outside the handled cases raises a
 * RuntimeException.
 */
package com.selretec.fullserver.domain;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.common.utils.job.ProductInfoLowLevelStates;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.job.states.FullServerStopping;
import com.selretec.fullserver.job.states.OverlayStateHandler;
import com.selretec.job.domain.Event;
import com.selretec.job.domain.EventTuple;
import com.selretec.job.domain.ProductInfoExtensions;
import com.selretec.job.domain.ServerStatus;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobErrorStopped;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.JobStateDriver;
import com.selretec.job.states.ServerCommunicationError;
import com.selretec.job.states.ServerCommunicationWarning;
import com.selretec.job.states.SourceEngineCommunicationError;
import com.selretec.job.states.SourceInvalidLicenseError;
import com.selretec.job.states.Stopped;
import com.selretec.job.states.StoppingFailed;
import com.selretec.job.states.TargetActivationCodeExpiredError;
import com.selretec.job.states.TargetEngineCommunicationError;
import com.selretec.job.states.TargetUnrecoverableError;
import com.selretec.uvra.job.states.Stopping;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

// interprets statistics probe events and drives Health error state based on those events
public class ProbeSequencer {
	/**
	 * Job changed by every handler here; it is assigned only in the constructor.
	 */
	private FullServerJob innerJob;
	/**
	 * Holds the marked overlay faults; its checks decide whether a restart is requested or
	 * blocked.
	 */
	private OverlayStateHandler overlayStateHandler;
	
	public ProbeSequencer(FullServerJob job, OverlayStateHandler overlayStateHandler){
		this.innerJob = job;
		this.overlayStateHandler = overlayStateHandler;
	}
	
	/**
	 * Engine-down and reverse-connection lookup failures mark TargetEngineCommunicationError and
	 * return Error. TargetEngineIsAlreadyUp clears that fault and reconciles product low-level
	 * states from localProductInfo, which only this case reads. It returns NeedRestarting only
	 * when clearing calls for a restart; an activation code error makes the helper return false,
	 * so the status is then SupportsRestarting.
	 */
	public ServerStatus processTargetEvent(EventTuple eventTuple, ProductInfo localProductInfo){
		ServerStatus serverStatus;
		switch(eventTuple.event){
		//jobs can't run if the engine is not available
		case TargetEngineIsDown:
		case ExceptionInGettingReverseConnectionGuid:
		case ReverseConnectionInfoNotFound:
			this.setJobInErrorCondition(innerJob);
			serverStatus = ServerStatus.Error;
			break;
		case TargetEngineIsAlreadyUp:
			boolean alreadyFixableError = this.handleTargetEngineErrorIfExists(localProductInfo, innerJob);
			//if the target error state could be cleared, request a restart
			if(alreadyFixableError){
				serverStatus = ServerStatus.NeedRestarting;
			}else{
				serverStatus = ServerStatus.SupportsRestarting;
			}
			break;
		case ReverseConnectionNotAvailable:
		case ConnectionInfoSuccessful:
			//this is not the correct place to muck with _any_ return code.
			serverStatus = ServerStatus.SupportsRestarting;
			break;
		default:
			throw new RuntimeException("Unexpected event while processing statistics.");
		}
		return serverStatus;
	}
		
	/**
	 * Every failure case returns Error. Only SourceEngineIsUpWithValidActivationCode can return
	 * NeedRestarting, and only when a source-related fault was marked and is cleared here.
	 */
	public ServerStatus processSourceEvent(EventTuple eventTuple){
		ServerStatus sourceStatus;
		Log log = innerJob.getJobLog();
		
		switch(eventTuple.event){
		case TargetUnrecoverableError:
			setJobInUnrecoverableErrorCondition(innerJob);
			sourceStatus =  ServerStatus.Error;
			break;
			
		case SourceEngineIsDown:
		case SourceManagementServiceNotAbleToContactEngine:
			updateJobInErrorConditions(innerJob, eventTuple);
			sourceStatus = ServerStatus.Error;
			break;
			
		case SourceLicenseIsInvalid:
			// Communication faults are cleared before the license fault is marked, so the invalid
			// license is the source fault left standing.
			clearSourceServerCommunicationRelatedErrors();
			updateJobInServerInvalidLicenseCondition(innerJob);
			sourceStatus =  ServerStatus.Error;
			break;
			
		case SourceEngineIsUpWithValidActivationCode:
			if (overlayStateHandler.checkIfAnySourceRelatedError()) {
				log.info("Detected source service is available and source license is valid.  Correcting error state.");
				
				this.clearSourceServerCommunicationRelatedErrors();
				// The license fault is cleared as well, since a valid activation code was
				// reported.
				overlayStateHandler.clearOverlayFaultError(new SourceInvalidLicenseError(innerJob), innerJob);
				
				sourceStatus = ServerStatus.NeedRestarting;
			} else {
				sourceStatus = ServerStatus.SupportsRestarting;
			}
			break;

		// Goes through warning-then-error escalation. If it reaches the error state,
		// updateJobInErrorConditions treats this event as an engine fault
		// (SourceEngineCommunicationError).
		case ExceptionGettingProductInfo:
			StringBuilder errorInGettingProductInfoMessage = this.createSourceEngineDownErrorMessage(eventTuple);
			updateServerWarningOrErrorState(innerJob, eventTuple, errorInGettingProductInfoMessage.toString());
			sourceStatus =  ServerStatus.Error;
			break;

		// Same escalation as above, but on reaching the error state these events are reported as
		// ServerCommunicationError with a management-service-offline low-level state.
		case SourceUnpluggedOrRebooting:
		case SourceManagementUnableToContact:
		case ExceptionGettingConnectionGuid:
		case ConnectionGuidNotFound:
		case ConnectionInfoNotFound:
		case ExceptionGettingConnectionInfo:
		case ConnectionInfoException_WhileRecovering:
			String errorInGettingStatisticsMessage = "FAILED to get job statistics from "+innerJob.getSourceServerName();
			updateServerWarningOrErrorState(innerJob, eventTuple, errorInGettingStatisticsMessage);
			sourceStatus =  ServerStatus.Error;
			break;
			
		case ConnectionInfoSuccessful:
			//this is not the correct place to muck with _any_ return code.
			sourceStatus =  ServerStatus.SupportsRestarting;
			break;
		default:
			throw new RuntimeException("Unexpected event while processing statistics.");
		}
		
		return sourceStatus;
	}
	
	/**
	 * Error on either side blocks any restart. Example: target SupportsRestarting and source
	 * NeedRestarting, with no source fault marked, leads to transitionOutOfTroubleCondition.
	 * Target NeedRestarting with source Error does nothing.
	 */
	public void restartJobWhenAllErrorsCleared(ServerStatus targetStatus, ServerStatus sourceStatus) {
		
		if(targetStatus == ServerStatus.Error || sourceStatus ==  ServerStatus.Error){
			return;
		}

		if(targetStatus == ServerStatus.NeedRestarting || sourceStatus ==  ServerStatus.NeedRestarting){
			// A source fault can still be marked when only the target asked for a restart, for
			// example after source ConnectionInfoSuccessful, which clears nothing; the restart
			// then waits.
			if (!overlayStateHandler.checkIfAnySourceRelatedError()) {
				transitionOutOfTroubleCondition(innerJob);
			}
		}
	}
	
	/**
	 * The cause's class name and message are appended only when a cause is present, so a null
	 * cause yields just the base text.
	 */
	private StringBuilder createSourceEngineDownErrorMessage(EventTuple eventTuple) {
		StringBuilder errorInGettingProductInfoMessage = new StringBuilder("Source management service is not able to communicate with source engine. Re-check the engine at : "+ innerJob.getSourceServerName() + ".");
		if(eventTuple.cause != null){
			errorInGettingProductInfoMessage.append("ERROR was: "+eventTuple.cause.getClass().getName()+" ("+eventTuple.cause.getMessage()+")");
		}
		
		return errorInGettingProductInfoMessage;
	}
	
	/**
	 * Marks the license fault through the handler, then enqueues a stop.
	 */
	private void updateJobInServerInvalidLicenseCondition(FullServerJob innerJob){
		String exceptionString = "Source has invalid Activation Code. Blocking the job";
		overlayStateHandler.processError(new SourceInvalidLicenseError(innerJob), exceptionString , innerJob);
		//stop the job unless it is already stopped or stopping
		if(!innerJob.currentStateIs(Stopped.class) && !innerJob.currentStateIs(Stopping.class)){
			reconstituteJobInStoppedState(innerJob);
		}
	}
	
	//transition out of trouble unless the job is in any other error state
	private void transitionOutOfTroubleCondition(FullServerJob innerJob){
		if(overlayStateHandler.isJobInAnyOtherErrorState()){ //cool, doesn't matter, we're in a real error
			return;
		}
		innerJob.getJobLog().info("Service on source seems to be started. Transitioning out of error state.");
		// When the job needs reconstitution, only the log line is written and the state is left as
		// is.
		if (!innerJob.getNeedsToBeReconstituted())
			innerJob.setJobInCorrectState();
	}
	
	/**
	 * Escalation works in three steps. Already in warning: escalate to error only once the job's
	 * warningStateExpired reports true, otherwise stay silent. Not in warning and the handler's
	 * warning not yet expired: mark ServerCommunicationWarning. Not in warning but the handler's
	 * warning expired: escalate at once. Two different expiry checks are used, one on the job and
	 * one on the handler.
	 */
	void updateServerWarningOrErrorState(FullServerJob innerJob, EventTuple eventTuple, String logMessage) {
		
		if (innerJob.stateIsServerConnWarning()) {
			if (innerJob.warningStateExpired()) {
				this.idempotentPutJobInServerConnectionErrorState(innerJob, eventTuple);
			}
		} else if (! overlayStateHandler.isServerWarningExpired() ) {
			String exceptionString = "Unable to communicate with source server. The services appears to be dead on source server";
			overlayStateHandler.processError(new ServerCommunicationWarning(innerJob), exceptionString, innerJob);
		} else {
			this.idempotentPutJobInServerConnectionErrorState(innerJob, eventTuple);
		}
	}
	
	/**
	 * Sets the warning directly on the job rather than through processError. The state check makes
	 * repeated calls log and set it once.
	 */
	public void idempotentPutJobInServerConnectionWarningState(FullServerJob innerJob){
		
		Log log = innerJob.getJobLog();
		
		if(!innerJob.stateIsServerConnWarning()){
			log.warn("The services on "+innerJob.getSourceServerName()+" may be down.");
			ServerCommunicationWarning jobState = new ServerCommunicationWarning(innerJob);
			innerJob.setOverlayErrorState(jobState);
		}
	}
	
	
	/**
	 * The event passed in decides between the engine fault and the management-service fault.
	 */
	public void idempotentPutJobInServerConnectionErrorState(FullServerJob innerJob, EventTuple eventTuple){
		
		this.updateJobInErrorConditions(innerJob, eventTuple);
		
	}
	
	/**
	 * Both branches build an ERROR low-level state and mark an overlay fault, using the same log
	 * text. Engine branch: format parameters are the source server name twice, e.g. [src1, src1].
	 * Management branch: the source server name, then the job name, e.g. [src1, jobA].
	 */
	private void updateJobInErrorConditions(FullServerJob innerJob, EventTuple eventTuple) {
		
		String exceptionString = "The services on "+innerJob.getSourceServerName()+" appear to be dead. "+
			"Job "+innerJob.getJobInfo().getOptions().getName()+" will be restarted if the error clears.";
	
		// SourceEngineIsDown matches neither event, so it takes the management-service branch.
		if (eventTuple.event.equals(Event.ExceptionGettingProductInfo) || eventTuple.event.equals(Event.SourceManagementServiceNotAbleToContactEngine)) {
			ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
			
			extendedLowLevel.setHealth(Health.ERROR);
			extendedLowLevel.setMessageId(LowLevelStateMessageId.LowLevelStateSourceEngineServiceOffline.toString());
			ArrayOfstring messageParam = new ArrayOfstring();
			messageParam.getString().add(innerJob.getSourceServerName());
			messageParam.getString().add(innerJob.getSourceServerName());
			extendedLowLevel.setMessageIdFormatParameters(messageParam);
			innerJob.getStateDriver().addJobLevelExtendedLowLevelState(extendedLowLevel);
			
			overlayStateHandler.processError(new SourceEngineCommunicationError(innerJob), exceptionString, innerJob);
			
		} else {
			ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
			
			extendedLowLevel.setHealth(Health.ERROR);
			extendedLowLevel.setMessageId(LowLevelStateMessageId.LowLevelStateSourceManagementServiceOffline.toString());
			ArrayOfstring messageParam = new ArrayOfstring();
			messageParam.getString().add(innerJob.getSourceServerName());
			messageParam.getString().add(innerJob.getJobInfo().getOptions().getName());
			extendedLowLevel.setMessageIdFormatParameters(messageParam);
			innerJob.getStateDriver().addJobLevelExtendedLowLevelState(extendedLowLevel);
			
			overlayStateHandler.processError(new ServerCommunicationError(innerJob), exceptionString, innerJob);
		}
	}

	// stops the job by enqueuing a transition into the stopping state
	private void reconstituteJobInStoppedState(FullServerJob innerJob){
		// Stopping is built with Stopped and StoppingFailed states and queued on the driver rather
		// than applied directly.
		JobStateBase reconstitutedState = new FullServerStopping(innerJob, new Stopped(innerJob), new StoppingFailed(innerJob));
		innerJob.getStateDriver().enqueueStateTransition(reconstitutedState);
		
	}
	
	/**
	 * Adds a target-engine-offline low-level state whose only parameter is the appliance address,
	 * then marks the fault. Any exception is rethrown unchecked.
	 */
	private void setJobInErrorCondition(FullServerJob job){
		try{
			String exceptionString = "Unable to communicate to target server. Blocking the job.";
			job.getStateDriver().addJobLevelExtendedLowLevelState(getExtendedLowLevelState(Health.ERROR, LowLevelStateMessageId.LowLevelStateTargetEngineServiceOffline.toString(), job.getApplianceAddress()));
			overlayStateHandler.processError(new TargetEngineCommunicationError(job), exceptionString, job);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		
	}
	
	private void setJobInUnrecoverableErrorCondition(FullServerJob job){
		// Set directly before the try, so the overlay state is in place even if logging or the
		// low-level state step throws.
		job.setOverlayErrorState(new TargetUnrecoverableError(job));
		
		try{
			job.getJobLog().error("Target in unrecoverable error state. Possibly the file systems are readOnly.");
			job.getStateDriver().addJobLevelExtendedLowLevelState(getExtendedLowLevelState(Health.ERROR, LowLevelStateMessageId.LowLevelTargetUnrecoverableError.toString(), job.getApplianceAddress()));
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds a state with exactly one format parameter, the given server string.
	 */
	private ExtendedLowLevelState getExtendedLowLevelState(Health health, String lowLevelId, String targetServer){
		ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
		extendedLowLevel.setHealth(health);
		extendedLowLevel.setMessageId(lowLevelId);
		ArrayOfstring messageParam = new ArrayOfstring();
		messageParam.getString().add(targetServer);
		extendedLowLevel.setMessageIdFormatParameters(messageParam);
		
		return extendedLowLevel;
	}
	
	/**
	 * Order matters. The communication fault is cleared first, and its restart verdict is the
	 * result unless the product states show an error. Product low-level states are then derived
	 * from the target's product info under its machine name and synced to the driver before being
	 * checked.
	 */
	private boolean handleTargetEngineErrorIfExists(ProductInfo targetProductInfo, FullServerJob job){
		
		boolean jobNeedsToBeRestarted = clearTargetCommunicationError(job);
		
		ArrayOfExtendedLowLevelState productInfoLowLevelStates = ProductInfoExtensions.ToLowLevelStates(targetProductInfo, targetProductInfo.getMachineName(), ProductInfoExtensions.Machine.appliance);
		
		this.updateLowLevelStates(job.getStateDriver(), productInfoLowLevelStates, ProductInfoExtensions.Machine.appliance);
		
		//any product low level state in error health blocks the job
		if(this.isActivationCodeError(productInfoLowLevelStates.getExtendedLowLevelState())){
			
			// A stop is enqueued only when the job reports it can transition to stop; enqueue
			// failures are rethrown unchecked.
			if (job.canTransitionToStopPossibe()){
				try {
					job.enqueueStateTransition(new FullServerStopping(job, new Stopped(job), new StoppingFailed(job)));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			
			String exception = "Activation Code is invalid/expired. Blocking the job : " + job.getId();
			overlayStateHandler.processError(new TargetActivationCodeExpiredError(job), exception , job);
			
			// Returning false keeps a blocked job from being restarted even when the communication
			// fault was just cleared.
			return false;
		}else{
			// No error in the product states clears any earlier activation fault, letting a
			// renewed code unblock the job.
			overlayStateHandler.clearOverlayFaultError(new TargetActivationCodeExpiredError(job), job);
		}
		
		return jobNeedsToBeRestarted;
	}
	
	/**
	 * The offline low-level state is always removed first. Returns true when the job sits in
	 * JobErrorStopped. When the fault is only marked, returns true unless another error state
	 * remains; otherwise returns false.
	 */
	private boolean clearTargetCommunicationError(FullServerJob job){
		job.getStateDriver().removeJobLevelExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateTargetEngineServiceOffline.toString());
		
		if (job.currentStateIs(JobErrorStopped.class)) {
			
			overlayStateHandler.clearOverlayFaultError(new TargetEngineCommunicationError(job), job);
			return true;
			
		}else if(overlayStateHandler.checkIfAlreadyMarked(TargetEngineCommunicationError.class.getSimpleName())){
			
			job.getJobLog().info("Management Service able to communicate with engine.");
			overlayStateHandler.clearOverlayFaultError(new TargetEngineCommunicationError(job), job);
			// no restart is requested while the job is in any other error state
			return !overlayStateHandler.isJobInAnyOtherErrorState();
		}
		
		return false;
	}
	
	/**
	 * Returns at the first ERROR health; an empty list gives false.
	 */
	private boolean isActivationCodeError(List<ExtendedLowLevelState> extendedLowLevelStateList){
		for (ExtendedLowLevelState extendedLowLevelState : extendedLowLevelStateList) {
			
			if(extendedLowLevelState.getHealth().equals(Health.ERROR)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * For each known product state, the first reported entry whose message id matches is added to
	 * the driver under the given machine. Known states with no matching entry are removed.
	 * Reported entries with unknown ids are ignored. A null list removes every known state.
	 */
	private void updateLowLevelStates(JobStateDriver jobStateDriver, ArrayOfExtendedLowLevelState productInfoLowLevelStates, ProductInfoExtensions.Machine targetName){
		
		//no engine info, so clear out existing product level low level states
		//and return.
		if(productInfoLowLevelStates == null){
			for(ProductInfoLowLevelStates productInfoLowLevelState : ProductInfoLowLevelStates.values()){
				jobStateDriver.removeProductExtendedLowLevelState(productInfoLowLevelState.name(), targetName);
			}
			
			return;
		}
		
		List<ExtendedLowLevelState> extendedLowLevelStateList = productInfoLowLevelStates.getExtendedLowLevelState();
		
		for(ProductInfoLowLevelStates productInfoLowLevelState : ProductInfoLowLevelStates.values()){
			boolean found = false;
			for (ExtendedLowLevelState extendedLowLevelState : extendedLowLevelStateList) {
				if(productInfoLowLevelState.toString().equals(extendedLowLevelState.getMessageId())){
					jobStateDriver.addProductExtendedLowLevelState(extendedLowLevelState, targetName);
					found = true;
					break;
				}
			}
			//this product engine low level state is no longer reported. Clear existing state for consistancy with job UI states
			if(!found){
				jobStateDriver.removeProductExtendedLowLevelState(productInfoLowLevelState.name(), targetName);
			}
		}
	}
	
	private void clearSourceServerCommunicationRelatedErrors() {
		// Removes the server communication error, the warning and the engine communication fault
		// by their string keys, whether or not each is marked.
		overlayStateHandler.clearOverlayError(HighLevelState.ServerCommunicationError.toString(), innerJob);
		overlayStateHandler.clearOverlayError(HighLevelState.ServerCommunicationWarning.toString(), innerJob);
		overlayStateHandler.clearOverlayError(SourceEngineCommunicationError.class.getSimpleName(), innerJob);
	}
	
}
