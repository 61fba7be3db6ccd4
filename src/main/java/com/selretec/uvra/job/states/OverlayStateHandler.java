package com.selretec.uvra.job.states;

import com.google.common.collect.Lists;
import com.selretec.job.domain.OverlayPrioritySpec;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.Nominal;
import com.selretec.job.states.ServerCommunicationError;
import com.selretec.job.states.ServerCommunicationWarning;
import com.selretec.job.states.SourceEngineCommunicationError;
import com.selretec.job.states.SourceInvalidLicenseError;
import com.selretec.job.states.TargetActivationCodeExpiredError;
import com.selretec.job.states.TargetEngineCommunicationError;
import com.selretec.uvra.job.UvraIScsiJob;

import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;

/**
 * Centralized error state handling to determine/prioritize
 * the currently overlay state that the job is exhibiting.
 *
 */
public class OverlayStateHandler {
	/**
	 * Each spec pairs an overlay fault class with a priority (higher wins) and a flag marking
	 * whether that fault is currently active. Specs are matched by class simple name.
	 */
	private List<OverlayPrioritySpec> overlayStateSpecList;
	/**
	 * Deadline 30 seconds after the last logged server communication warning. Null means no
	 * warning is pending.
	 */
	DateTime timeSet = null;
	
	@Inject
	public OverlayStateHandler() {
		overlayStateSpecList = Lists.newArrayList();
		// Priorities: communication errors 2, server warning 1, activation and license errors 0. A
		// fault not listed here counts as -1 in checkPriority.
		overlayStateSpecList.add(new OverlayPrioritySpec(TargetEngineCommunicationError.class, 2, false));
		overlayStateSpecList.add(new OverlayPrioritySpec(ServerCommunicationError.class,2,false));
		overlayStateSpecList.add(new OverlayPrioritySpec(SourceEngineCommunicationError.class, 2,false));
		overlayStateSpecList.add(new OverlayPrioritySpec(ServerCommunicationWarning.class, 1,false));
		overlayStateSpecList.add(new OverlayPrioritySpec(TargetActivationCodeExpiredError.class, 0, false));
		overlayStateSpecList.add(new OverlayPrioritySpec(SourceInvalidLicenseError.class, 0,false));
	}
	
	/**
	 * Let the UvraIScsiJob process errors
	 * Severity of existing OverlayError State will be compared to that of given overlay state
	 * If severity of given State is higher, the given overlay state becomes the overlay state of the job
	 * If job is nominal, then the given overlay state becomes the overlay state of the job.
	 * @param newOverlayState
	 * @param exception
	 * @param job
	 */
	public void processError(JobStateBase newOverlayState, String exception, UvraIScsiJob job) {
		boolean isPriorityHigher = false;
		// A nominal job takes the new overlay state with no priority comparison.
		if (job.stateIsNominal()) {
			job.setOverlayErrorState(newOverlayState);
			if (newOverlayState.getHighLevelState().equals(HighLevelState.ServerCommunicationWarning.toString())) {
				job.getJobLog().warn(exception);
				// Every logged warning restarts the 30-second window.
				timeSet = new DateTime().plusSeconds(30);
			} else {
				job.getJobLog().error(exception);
			}
		} else {
			// Only a strictly higher priority replaces the current overlay state. An equal or
			// lower one keeps the existing state.
			isPriorityHigher = checkPriority(newOverlayState, job.getStateDriver().getOverlayFaultState());
			if (isPriorityHigher) {
				job.setOverlayErrorState(newOverlayState);
				if (newOverlayState.getHighLevelState().equals(HighLevelState.ServerCommunicationWarning.toString())) {
					job.getJobLog().warn(exception);
					timeSet = new DateTime().plusSeconds(30);

				} else {
					job.getJobLog().error(exception);
				}
			} else {
			// A fault that did not win is logged only the first time it is seen until it is
			// cleared, so repeated reports do not flood the log.
			if (!checkIfAlreadyMarked(newOverlayState.getSimpleName()))
			{	
				if (newOverlayState.getHighLevelState().equals(HighLevelState.ServerCommunicationWarning.toString())) {
						job.getJobLog().warn(exception);
						timeSet = new DateTime().plusSeconds(30);
				}
				else {
						job.getJobLog().error(exception);
				}			
			}
		}
		}
		
		// The fault is marked active even when it did not become the overlay state. This way it
		// stays recorded behind a higher-priority fault. A class not in the list is never marked.
		for(OverlayPrioritySpec overlaySpec : overlayStateSpecList) {
			if (overlaySpec.getOverlayfaultClass().getSimpleName().equals(newOverlayState.getSimpleName())) {
				overlaySpec.setAlreadyExecuted(true);
			}
		}
	}
	
	/**
	 * ServerCommunivationWarning expires after 30 seconds. Return whether 30 seconds have
	 * passed since warning was received.
	 */
	public boolean isServerWarningExpired() {
		if (timeSet == null)
			return false;
		// The enum name is compared against spec class simple names, so the two must match. The
		// warning expires only if the deadline has passed and it is still marked.
		if (timeSet.isBeforeNow() && checkIfAlreadyMarked(HighLevelState.ServerCommunicationWarning.toString()))
			return true;
		else
			return false;
	}
	
	/**
	 * Clear the overlay fault name and set its corresponding overlay state to "Nominal"
	 * @param overlayFaultClass
	 * @param job
	 */
	public void clearOverlayFaultError(JobStateBase overlayFaultClass, UvraIScsiJob job) {
		// Unmarks the fault. The job returns to Nominal only if this fault is the one currently
		// shown. Other marked faults stay marked but are not promoted.
		for (OverlayPrioritySpec overlaySpec : overlayStateSpecList) {
			if (overlaySpec.getOverlayfaultClass().getSimpleName().equals(overlayFaultClass.getSimpleName())){
				overlaySpec.setAlreadyExecuted(false);
				if(overlayFaultClass.getSimpleName().equals(HighLevelState.ServerCommunicationWarning.toString()))
					timeSet = null;
				setJobToNominalForError(overlayFaultClass.getSimpleName(), job);
			}
		}
	}
	
	/**
	 * Check if job is already relegated to an error state
	 * @return true if any overlay state is marked
	 */
	public boolean isJobInAnyOtherErrorState() {
		for (OverlayPrioritySpec overlaySpec: overlayStateSpecList) {
			if (overlaySpec.isAlreadyExecuted())
				return true;
		}
		
		return false;
	}
	
	/**
	 * Same as clearOverlayFaultError, but keyed by the fault's simple name.
	 */
	public void clearOverlayError(String overlayFaultClassName, UvraIScsiJob job) {
		for (OverlayPrioritySpec overlaySpec : overlayStateSpecList) {
			if (overlaySpec.getOverlayfaultClass().getSimpleName().equals(overlayFaultClassName)) {
				overlaySpec.setAlreadyExecuted(false);
				if(overlayFaultClassName.equals(HighLevelState.ServerCommunicationWarning.toString()))
					timeSet = null;
				setJobToNominalForError(overlayFaultClassName, job);
			}
		}
	}
	
	/**
	 * Clearing a fault that is not the current overlay state leaves the shown state untouched.
	 */
	private void setJobToNominalForError(String overlayFaultClassName, UvraIScsiJob job) {
		if (job.getStateDriver().getOverlayFaultState().
				getSimpleName().equals(overlayFaultClassName)) {
			job.setOverlayErrorState(new Nominal(job));
		}
	}
	
	/**
	 * Uses the first spec with that name. An unknown name returns false.
	 */
	public boolean checkIfAlreadyMarked(String overlayFaultName) {
		for (OverlayPrioritySpec overlaySpec : overlayStateSpecList) {
			if (overlaySpec.getOverlayfaultClass().getSimpleName().equals(overlayFaultName)) {
				return overlaySpec.isAlreadyExecuted();
			}
		}
		
		return false;
	}
	
	public boolean checkIfAnySourceRelatedError() {
		// True when a server warning, server error or invalid source license is marked active.
		return checkIfAlreadyMarked(HighLevelState.ServerCommunicationWarning.toString()) ||
				checkIfAlreadyMarked(HighLevelState.ServerCommunicationError.toString()) ||
				checkIfAlreadyMarked(SourceInvalidLicenseError.class.getSimpleName());
	}
	
	/**
	 * Compare priority of two overlay states
	 * @param newOverlayState
	 * @param oldOverlayState
	 * @return True - If newOverlaySate's priority is higher
	 * 				 False - if it is the same or lower than oldOverlay
	 */
	private boolean checkPriority(JobStateBase newOverlayState, JobStateBase oldOverlayState) {
		// Unlisted states such as Nominal get -1, so any listed fault outranks them. Example: new
		// ServerCommunicationWarning (1) against current TargetEngineCommunicationError (2) gives
		// 1 > 2, false, so the error stays shown.
		int priorityForNewOverLayState = -1, priorityForOldOverlayState=-1;
		for(OverlayPrioritySpec overlaySpec : overlayStateSpecList) {
			if (overlaySpec.getOverlayfaultClass().getSimpleName().equals(newOverlayState.getSimpleName())) {
				priorityForNewOverLayState = overlaySpec.getPriority();
			}
			if (overlaySpec.getOverlayfaultClass().getSimpleName().equals(oldOverlayState.getSimpleName())) {
				priorityForOldOverlayState = overlaySpec.getPriority();
			}
		}
		
		return (priorityForNewOverLayState > priorityForOldOverlayState);
	}
}
