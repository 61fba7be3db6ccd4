/*
 * Turns probe events about the target engine and the source server into a ServerStatus for one
 * UvraIScsiJob, and records or clears overlay errors, extended low-level states and queued state
 * transitions on that job as it goes. processTargetEvent and processSourceEvent each map an
 * EventTuple to Error, NeedRestarting or SupportsRestarting. restartJobWhenAllErrorsCleared takes
 * both results and returns the job to a nominal state only when neither side reported Error. All
 * changes go through the job's state driver and the OverlayStateHandler given to the constructor,
 * so the two process calls must come before the restart check. Events a method does not handle
 * raise a RuntimeException.
 */
package com.selretec.uvra.domain;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.common.utils.job.ProductInfoLowLevelStates;
import com.selretec.job.domain.Event;
import com.selretec.job.domain.EventTuple;
import com.selretec.job.domain.ProductInfoExtensions;
import com.selretec.job.domain.ServerStatus;
import com.selretec.job.states.FailedOver;
import com.selretec.job.states.FailingOverFailed;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobErrorStopped;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.JobStateDriver;
import com.selretec.job.states.Nominal;
import com.selretec.job.states.ServerCommunicationError;
import com.selretec.job.states.ServerCommunicationWarning;
import com.selretec.job.states.SourceInvalidLicenseError;
import com.selretec.job.states.StartingFailed;
import com.selretec.job.states.Stopped;
import com.selretec.job.states.StoppingFailed;
import com.selretec.job.states.TargetActivationCodeExpiredError;
import com.selretec.job.states.TargetEngineCommunicationError;
import com.selretec.job.states.TargetUnrecoverableError;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.states.Created;
import com.selretec.uvra.job.states.FailoverFailedCredentialExpired;
import com.selretec.uvra.job.states.OverlayStateHandler;
import com.selretec.uvra.job.states.Protecting;
import com.selretec.uvra.job.states.Starting;
import com.selretec.uvra.job.states.Stopping;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

/**
 * Encapsulates the logic for dealing with server probes.
 */
public class ProbeSequencer  {

	/**
	 * The job every method acts on; helpers that take a job parameter of the same name shadow this
	 * field, but calls made inside this class always pass this field.
	 */
	private UvraIScsiJob innerJob;
	/**
	 * Holds the job's overlay errors: processError records one, the clear methods remove one, and
	 * its checks decide whether a restart may happen.
	 */
	private OverlayStateHandler overlayStateHandler;

	/**
	 * Constructs a probe sequencer.
	 * 
	 * @param innerJob
	 * @param overlayStateHandler 
	 */
	public ProbeSequencer(UvraIScsiJob innerJob, OverlayStateHandler overlayStateHandler) {
		this.innerJob = innerJob;
		this.overlayStateHandler = overlayStateHandler;
	}

	/**
	 * Process a server probing event.
	 * 
	 * @param eventTuple
	 * @param targetProductInfo 
	 * @return The server status.
	 */
	public ServerStatus processTargetEvent(EventTuple eventTuple, ProductInfo targetProductInfo){
		
		// Only two target events are handled; any other event ends in the default branch's
		// exception.
		switch(eventTuple.event) {
		case TargetEngineIsDown:
			// The engine is unreachable, so the job may be stopped into JobErrorStopped and a
			// target-offline error is recorded.
			setJobInErrorCondition(innerJob);
			return ServerStatus.Error;
			
		case TargetEngineIsAlreadyUp:
			// true only when a target communication error was cleared and nothing else blocks the
			// job; an activation-code error yields false.
			if(handleTargetEngineErrorIfExists(targetProductInfo,innerJob))
				return ServerStatus.NeedRestarting;
			return ServerStatus.SupportsRestarting;
				
		default:
			throw new RuntimeException("Unexpected event while processing statistics.");
		}
	}
			
	/**
	 * Process a source server probing event.
	 * 
	 * @param eventTuple
	 * @return The server status.
	 */
	public ServerStatus processSourceEvent(EventTuple eventTuple) {
		
		Log log = innerJob.getLog();
		
		switch(eventTuple.event) {
      
		case TargetUnrecoverableError:
			// Sets the overlay directly rather than through processError, and never queues a state
			// transition.
			setJobInUnrecoverableErrorCondition(innerJob);
			return ServerStatus.Error;
					
		case SourceLicenseIsInvalid:
			// Communication overlays are cleared before the license error is recorded, so only the
			// license error remains among these source faults.
			clearSourceServerCommunicationRelatedErrors();
			updateJobInServerInvalidLicenseCondition(innerJob);
			return ServerStatus.Error;
			
		case SourceEngineIsUpWithValidActivationCode:
			// A good probe asks for a restart only when some source error was marked; with nothing
			// to clear the status is SupportsRestarting.
			if(overlayStateHandler.checkIfAnySourceRelatedError()){
				log.info("Detected source service is available and source license is valid.");
				clearSourceServerCommunicationRelatedErrors();
				overlayStateHandler.clearOverlayFaultError(new SourceInvalidLicenseError(innerJob),innerJob);
				return ServerStatus.NeedRestarting;
			}
			return ServerStatus.SupportsRestarting;		
			
		case SourceManagementServiceNotAbleToContactEngine:
		case SourceEngineIsDown:
			idempotentPutJobInServerConnectionErrorState(innerJob, eventTuple);
			updateJobInErrorConditions(innerJob, eventTuple);
			
			return ServerStatus.Error;
										
		case ExceptionGettingProductInfo:
    		// The text appends the exception class and message when the tuple carries a cause.
    		StringBuilder errorInGettingProductInfoMessage = createSourceEngineDownErrorMessage(eventTuple);
    		// Goes through warning-then-error escalation instead of straight to error.
    		updateServerWarningOrErrorState(innerJob, eventTuple, errorInGettingProductInfoMessage.toString());
    		
    		return ServerStatus.Error;
    		
		case ConnectionGuidNotFound:				
		case SourceUnpluggedOrRebooting:
		case SourceManagementUnableToContact:
		case ExceptionGettingConnectionGuid:
		case ConnectionInfoNotFound:
		case ExceptionGettingConnectionInfo:
		case ConnectionInfoException_WhileRecovering:
			// These events all mean statistics could not be read from the source, so they share
			// one message and the same escalation.
			String errorInGettingStatisticsMessage = "FAILED to get job statistics from " + innerJob.getSourceServerInfo().getName();
			updateServerWarningOrErrorState(innerJob, eventTuple, errorInGettingStatisticsMessage);
    		return ServerStatus.Error;
			
		case ConnectionInfoSuccessful:
			return ServerStatus.SupportsRestarting;
			
		// Includes TargetEngineIsDown and the other target events, which belong to
		// processTargetEvent.
		default:
			throw new RuntimeException("Unexpected event while processing statistics.");
		}
	}

	/**
	 * Any Error wins and nothing happens; otherwise a NeedRestarting from either side restarts,
	 * provided no source error is still marked. Example: target SupportsRestarting and source
	 * NeedRestarting with no source overlay left calls transitionOutOfTroubleCondition; both
	 * SupportsRestarting does nothing.
	 */
	public void restartJobWhenAllErrorsCleared(ServerStatus targetStatus, ServerStatus sourceStatus)
	{
		if (targetStatus == ServerStatus.Error || sourceStatus == ServerStatus.Error)
			return;

		if (targetStatus == ServerStatus.NeedRestarting || sourceStatus == ServerStatus.NeedRestarting )
		{
			if(!overlayStateHandler.checkIfAnySourceRelatedError())
				transitionOutOfTroubleCondition(innerJob);

			return;
		}		
	}
	    
	/**
	 * Example: for a source named S with a cause, the result is the fixed text ending "S."
	 * followed directly by "ERROR was: " and the cause's class name and message in parentheses.
	 */
	private StringBuilder createSourceEngineDownErrorMessage(EventTuple eventTuple){
		
		StringBuilder errorInGettingProductInfoMessage = new StringBuilder("Source management service is not able to communicate with source engine. Re-check the engine at : " + innerJob.getSourceServerInfo().getName() + ".");
		
		if (eventTuple.cause != null)
			errorInGettingProductInfoMessage.append("ERROR was: " + eventTuple.cause.getClass().getName() + " (" + eventTuple.cause.getMessage() + ")");
		
		return errorInGettingProductInfoMessage;
	}
	
	/**
	 * Records the license error, then queues Stopping to Stopped unless the job is already Stopped
	 * or Stopping, so the stop is not queued twice.
	 */
	private void updateJobInServerInvalidLicenseCondition(UvraIScsiJob innerJob)	{
		
		String exceptionString = "Source has invalid Activation Code. Blocking the job";
		overlayStateHandler.processError(new SourceInvalidLicenseError(innerJob),exceptionString,innerJob);
		if (  (!innerJob.currentStateIs(Stopped.class)) && (!innerJob.currentStateIs(Stopping.class)) )
			reconstituteJobInStoppedState(innerJob);
	}
	
	/**
	 * Any remaining overlay error keeps the job where it is; a job flagged for reconstitution is
	 * also left alone after the log line.
	 */
	private void transitionOutOfTroubleCondition(UvraIScsiJob innerJob) {
		if (overlayStateHandler.isJobInAnyOtherErrorState())
			return;

		innerJob.getLog().info("Service on source seems to be started. Transitioning out of error state.");
		if (!innerJob.getNeedsToBeReconstituted())
			setJobInCorrectState(innerJob);
	}
	
	/**
	 * Picks a state chain from the current state. Starting becomes Stopping then Starting again;
	 * Stopping finishes into Stopped; Stopped, FailedOver, Created,
	 * FailoverFailedCredentialExpired and FailingOverFailed reset the overlay to Nominal and
	 * re-enter the same state; anything else goes Stopped, Starting, Protecting.
	 */
	private void setJobInCorrectState(UvraIScsiJob job) {
		JobStateBase stateTransitions;
		if (job.currentStateIs(Starting.class))
			stateTransitions = new Stopping(job, new Starting(job, new Protecting(job), new StartingFailed(job)), new StoppingFailed(job));
		
		else if (job.currentStateIs(Stopping.class))
			stateTransitions = new Stopping(job, new Stopped(job), new StoppingFailed(job));
		
		else if (job.currentStateIs(Stopped.class)){
			// The Starting and Stopping branches leave the overlay as is; only the branches that
			// re-enter their own state reset it here.
			job.setOverlayErrorState(new Nominal(job));
			stateTransitions = new Stopped(job);
		}
		
		else if (job.currentStateIs(FailedOver.class)){
			job.setOverlayErrorState(new Nominal(job));
			stateTransitions = new FailedOver(job);
		}

		else if (job.currentStateIs(Created.class)){
			job.setOverlayErrorState(new Nominal(job));
			stateTransitions = new Created(job);
		}

		else if (job.currentStateIs(FailoverFailedCredentialExpired.class)){
			job.setOverlayErrorState(new Nominal(job));
			stateTransitions = new FailoverFailedCredentialExpired(job);
		}

		else if (job.currentStateIs(FailingOverFailed.class)){
			job.setOverlayErrorState(new Nominal(job));
			stateTransitions = new FailingOverFailed(job);
		}

		else
			stateTransitions = new Stopped(job, new Starting(job, new Protecting(job), new StartingFailed(job)));
		job.getLog().info("Job " + job.getId() + " will return to a nominal state.");
		
		// enqueueStateTransition can throw a checked exception, which is rethrown wrapped in a
		// RuntimeException.
		try {
			job.enqueueStateTransition(stateTransitions);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
			
	/**
	 * Escalation: a job already in the warning state moves to error only once the warning has
	 * expired; otherwise a warning is recorded while the handler's warning window is open, and an
	 * error once it has expired. Example: the first failed probe gives a warning, and failures
	 * after the window gives an error.
	 */
	void updateServerWarningOrErrorState(UvraIScsiJob innerJob, EventTuple eventTuple, String logMessage) {
		if (innerJob.stateIsServerConnWarning()) {
			if(innerJob.warningStateExpired())
				idempotentPutJobInServerConnectionErrorState(innerJob, eventTuple);		
		} else if (!overlayStateHandler.isServerWarningExpired()){
			String exceptionString = "Unable to communicate with source server. The services appears to be dead on source server";
			overlayStateHandler.processError(new ServerCommunicationWarning(innerJob),exceptionString,innerJob);
		}else{
			idempotentPutJobInServerConnectionErrorState(innerJob, eventTuple);
		}
	}
	
	/**
	 * Does nothing if the job already shows the connection warning; otherwise logs once and sets
	 * the overlay directly, bypassing processError.
	 */
	public void idempotentPutJobInServerConnectionWarningState(UvraIScsiJob innerJob) {
		Log log = innerJob.getLog();
		if (!innerJob.stateIsServerConnWarning()) {
			log.warn("The services on " + innerJob.getSourceServerInfo().getName() + " may be down.");
			innerJob.setOverlayErrorState(new ServerCommunicationWarning(innerJob));
		}
	}

	/**
	 * Delegates with no state check, so each call adds a low-level state and calls processError
	 * again.
	 */
	public void idempotentPutJobInServerConnectionErrorState(UvraIScsiJob innerJob, EventTuple eventTuple) {
		updateJobInErrorConditions(innerJob,eventTuple);
	}

	private void updateJobInErrorConditions(UvraIScsiJob innerJob, EventTuple eventTuple) {
		
		String exceptionString = "The services on " + innerJob.getSourceServerInfo().getName() + 
				" appear to be dead. Job " + innerJob.getJobInfo().getOptions().getName() + " will be restarted if the error clears.";
		// ExceptionGettingProductInfo and SourceManagementServiceNotAbleToContactEngine mean the
		// engine is offline; every other event is reported as the management service being
		// offline.
		if ((!eventTuple.event.equals(Event.ExceptionGettingProductInfo)) && (!eventTuple.event.equals(Event.SourceManagementServiceNotAbleToContactEngine))) {			
			ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
			extendedLowLevel.setHealth(Health.ERROR);
			ArrayOfstring messageParam=new ArrayOfstring();
			// The management-offline message takes the source server name and the job name, in
			// that order.
			messageParam.getString().add(innerJob.getSourceServerInfo().getName()); 
			messageParam.getString().add(innerJob.getJobInfo().getOptions().getName());
			extendedLowLevel.setMessageIdFormatParameters(messageParam);
			extendedLowLevel.setMessageId(LowLevelStateMessageId.LowLevelStateSourceManagementServiceOffline.toString());
			innerJob.getStateDriver().addJobLevelExtendedLowLevelState(extendedLowLevel);
		} else {	
			ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
			extendedLowLevel.setHealth(Health.ERROR);			
			extendedLowLevel.setMessageId(LowLevelStateMessageId.LowLevelStateSourceEngineServiceOffline.toString());						
			ArrayOfstring messageParam=new ArrayOfstring();
			messageParam.getString().add(innerJob.getSourceServerInfo().getName());
			// The engine-offline message takes two parameters, both filled with the source server
			// name.
			messageParam.getString().add(innerJob.getSourceServerInfo().getName());
			extendedLowLevel.setMessageIdFormatParameters(messageParam);
			innerJob.getStateDriver().addJobLevelExtendedLowLevelState(extendedLowLevel);				
		}

		// Whatever low-level message was chosen, the overlay error is always
		// ServerCommunicationError.
		overlayStateHandler.processError(new ServerCommunicationError(innerJob), exceptionString, innerJob);
	}
		
	private void reconstituteJobInStoppedState(UvraIScsiJob innerJob){
		
		// Enqueued on the state driver directly, unlike the other transitions here, which go
		// through the job.
		JobStateBase reconstitutedState = new Stopping(innerJob, new Stopped(innerJob), new StoppingFailed(innerJob));
		innerJob.getStateDriver().enqueueStateTransition(reconstitutedState);
		
	}
	
	private void setJobInErrorCondition(UvraIScsiJob job) {
		try {

			// The stop is queued only when the job is not already Stopped and has core connection
			// details.
			if (!job.currentStateIs(Stopped.class) && job.getStatistics().getCoreConnectionDetails() != null)
				job.enqueueStateTransition(new Stopping(job, new JobErrorStopped(job), new StoppingFailed(job)));

			String message = "Unable to communicate to target server. Blocking the job.";
			// The target-offline state uses the appliance address as its one parameter and is
			// recorded whether or not a stop was queued.
			job.getStateDriver().addJobLevelExtendedLowLevelState(getExtendedLowLevelState(Health.ERROR,LowLevelStateMessageId.LowLevelStateTargetEngineServiceOffline.toString(),job.getApplianceAddress()));
			overlayStateHandler.processError(new TargetEngineCommunicationError(job),message, job);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void setJobInUnrecoverableErrorCondition(UvraIScsiJob job) {
		// The overlay is set before the try, so it stays even if building or adding the low-level
		// state throws.
		job.setOverlayErrorState(new TargetUnrecoverableError(job));
		try {
			job.getLog().error("Target in unrecoverable error state. Possibly the file systems are readOnly.");
			job.getStateDriver().addJobLevelExtendedLowLevelState(getExtendedLowLevelState(Health.ERROR,LowLevelStateMessageId.LowLevelTargetUnrecoverableError.toString(),job.getApplianceAddress()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds a low-level state with a single format parameter, used for the target-side messages.
	 */
	private ExtendedLowLevelState getExtendedLowLevelState(Health health, String lowLevelId, String targetServer){
		ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
		extendedLowLevel.setHealth(health);
		extendedLowLevel.setMessageId(lowLevelId);
		ArrayOfstring messageParam=new ArrayOfstring();
		messageParam.getString().add(targetServer); 
		extendedLowLevel.setMessageIdFormatParameters(messageParam);		
		return extendedLowLevel;
	}
	
	/**
	 * First clears any target communication error, then mirrors the target's product-info states
	 * into the driver, and only then checks for an activation-code problem, which overrides any
	 * restart request.
	 */
	private boolean handleTargetEngineErrorIfExists(ProductInfo targetProductInfo, UvraIScsiJob job) {
		boolean jobNeedsToBeRestarted = clearTargetCommunicationError(job);
		// targetProductInfo is dereferenced here, so a null argument throws.
		ArrayOfExtendedLowLevelState productInfoLowLevelStates = ProductInfoExtensions.ToLowLevelStates(targetProductInfo,targetProductInfo.getMachineName(),ProductInfoExtensions.Machine.appliance);
		updateLowLevelStates(job.getStateDriver(), productInfoLowLevelStates,ProductInfoExtensions.Machine.appliance);

		// Any reported entry with ERROR health counts as an activation-code problem, not only
		// entries with a particular message id.
		if (isActivationCodeError(productInfoLowLevelStates.getExtendedLowLevelState())){
			// The stop is queued only when the job says a transition to stop is possible.
			if (job.canTransitionToStopPossibe()){
				try {
					job.enqueueStateTransition(new Stopping(job, new Stopped(job), new StoppingFailed(job)));
				}catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			
			String exception = "Activation Code is invalid/expired. Blocking the job : " + job.getId() ;
			overlayStateHandler.processError(new TargetActivationCodeExpiredError(job),exception, job);
			
			// false blocks a restart while the activation code is bad, even if a communication
			// error was just cleared.
			return false;
		}
		// A healthy report clears any earlier activation-code overlay before the restart decision
		// is returned.
		overlayStateHandler.clearOverlayFaultError(new TargetActivationCodeExpiredError(job), job);
		return jobNeedsToBeRestarted;
	}
	
	/**
	 * The target-offline low-level state is always removed first. A job in JobErrorStopped was
	 * stopped by setJobInErrorCondition and needs a restart; a marked communication error needs
	 * one only if no other error remains; otherwise false.
	 */
	private boolean clearTargetCommunicationError(UvraIScsiJob job){
		job.getStateDriver().removeJobLevelExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateTargetEngineServiceOffline.toString());
			
		if(job.currentStateIs(JobErrorStopped.class)){
			overlayStateHandler.clearOverlayFaultError(new TargetEngineCommunicationError(job),job);
			return true;
		}
		
		else if(overlayStateHandler.checkIfAlreadyMarked(TargetEngineCommunicationError.class.getSimpleName())){
			job.getLog().info("Management Service able to communicate with engine.");
			overlayStateHandler.clearOverlayFaultError(new TargetEngineCommunicationError(job),job);
			return !overlayStateHandler.isJobInAnyOtherErrorState();
		}
		return false;
	}
		
	private boolean isActivationCodeError(
			List<ExtendedLowLevelState> extendedLowLevelStateList) {
		
			// An empty list returns false.
			for(ExtendedLowLevelState extendedLowLevelState: extendedLowLevelStateList){				
				if(extendedLowLevelState.getHealth().equals(Health.ERROR))
					return true;
			}
		return false;
		
	}

	/**
	 * Syncs the driver with the known ProductInfoLowLevelStates values for one machine. Example:
	 * if the report holds only one known message id, that entry is added and every other known
	 * state is removed; reported ids outside the known set are ignored.
	 */
	private void updateLowLevelStates (JobStateDriver jobStateDriver,ArrayOfExtendedLowLevelState productInfoLowLevelStates, ProductInfoExtensions.Machine targetName){
		
			// The product info says there aren't any. So we will remove them all.
			if(productInfoLowLevelStates == null){
				for(ProductInfoLowLevelStates productInfoLowLevelState: ProductInfoLowLevelStates.values()){
					jobStateDriver.removeProductExtendedLowLevelState(productInfoLowLevelState.name(),targetName);
				}
				return;
			}	
			
			List<ExtendedLowLevelState> extendedLowLevelStateList = productInfoLowLevelStates.getExtendedLowLevelState();
						
			// Add each known product info low level state that the server reported
			for(ProductInfoLowLevelStates productInfoLowLevelState: ProductInfoLowLevelStates.values()){
				boolean found = false;
				
				for(ExtendedLowLevelState extendedLowLevelState: extendedLowLevelStateList){
					// Matching uses the constant's toString against the message id, while the
					// removals use name().
					if(productInfoLowLevelState.toString().equals(extendedLowLevelState.getMessageId())){
						jobStateDriver.addProductExtendedLowLevelState(extendedLowLevelState,targetName);
						found = true;
						break;
					}
				}
				// If a product info state wasn't contained in what the server returned up we will remove it.
				if(!found){
					jobStateDriver.removeProductExtendedLowLevelState(productInfoLowLevelState.name(),targetName);
				}
			}
	}
	
	/**
	 * Clears the three source-side overlays by their HighLevelState names; clearing one that was
	 * never set is left to the handler.
	 */
	private void clearSourceServerCommunicationRelatedErrors(){
		overlayStateHandler.clearOverlayError(HighLevelState.ServerCommunicationError.toString(), innerJob);
		overlayStateHandler.clearOverlayError(HighLevelState.ServerCommunicationWarning.toString(), innerJob);
		overlayStateHandler.clearOverlayError(HighLevelState.EngineConnectionError.toString(), innerJob);
	}
}
