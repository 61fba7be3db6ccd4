/*
 * Tracks the progress of job commands as JobAction entries in a job's status. An action is
 * appended in RUNNING state when a command starts, then found again and switched to COMPLETED or
 * FAULTED, with a message id and an elapsed duration. Lookups scan the list from the front and
 * take the first RUNNING entry, optionally with a matching title, so when several are RUNNING the
 * oldest one is updated. The helper holds no state; all of it lives in the job's JobInfo.
 */
package com.selretec.job;

import com.microsoft.schemas._2003._10.serialization.Duration;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.DateTimeOffsetHelper;

import java.util.List;

import org.datacontract.schemas._2004._07.doubletake.ServiceConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake_jobs.ActionStatus;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfJobAction;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobAction;
import org.datacontract.schemas._2004._07.system.DateTimeOffset;

public class JobActionHelper {

	/**
	 * Marks the first RUNNING action FAULTED, and changes nothing if there are no actions or none
	 * is running. A non-null exception text becomes the only message parameter, prefixed with the
	 * state when one is given: state "Start" and exception "timeout" give "Error in Start state :
	 * timeout". A null exception keeps the old parameters.
	 */
	public void updateActionInFaultedState(IJob job,
			String state, String exception) {
		JobAction previousJobAction = getLastJobActionInRunningState(job);

		if(previousJobAction != null){
			if (exception != null) {
				ArrayOfstring messageParam = new ArrayOfstring();
				if (null != state) {
					messageParam.getString().add("Error in " + state + " state : " + exception);
				}
				else {
					messageParam.getString().add(exception );
				}
				previousJobAction.setMessageFormatParameters(messageParam);
			}

			previousJobAction
			.setStatus(ActionStatus.FAULTED);
			// calculateDuration works from the timestamp the action got when
			// createActionInRunningState added it.
			previousJobAction.setDuration(calculateDuration(previousJobAction));

			previousJobAction.setMessageId("JobDispatcherTaskFaulted"); 
		}
	}
	
	/**
	 * Works like updateActionInFaultedState but matches the RUNNING action by title and never adds
	 * a state prefix. This lookup expects the job's action list to exist, because it does not
	 * check for null.
	 */
	public void updateUserActionInFaultedState(IJob job, String exception, String userAction) {
		JobAction previousJobAction = getLastJobActionInRunningState(job,userAction);

		// A null exception leaves the message unchanged, but the action is still marked faulted.
		if(previousJobAction != null){
			if (exception != null) {
				ArrayOfstring messageParam = new ArrayOfstring();
				messageParam.getString().add(exception );
				previousJobAction.setMessageFormatParameters(messageParam);
			}
			previousJobAction
			.setStatus(ActionStatus.FAULTED);
			previousJobAction.setDuration(calculateDuration(previousJobAction));

			previousJobAction.setMessageId("JobDispatcherTaskFaulted");
		}
	}

	/**
	 * Updates the action states from running to completed.
	 */
	public void updateActionInCompletedState(IJob job) {
		if (isJobActionSet(job)) {
			JobAction lastJobActionInRunningState = getLastJobActionInRunningState(job);
			if (lastJobActionInRunningState != null) {
				lastJobActionInRunningState
				.setMessageId("JobDispatcherTaskCompleted");
				lastJobActionInRunningState.setStatus(ActionStatus.COMPLETED);
				lastJobActionInRunningState.setDuration(calculateDuration(lastJobActionInRunningState));
			}
		}
	}

	/**
	 * Set the starting action of the job.
	 */
	public void createActionInRunningState(IJob job, String userCreatedAction, ServiceConnectionParameters jobParameters) {
		JobAction jobAction = new JobAction();
		DateTimeOffset dto = DateTimeOffsetHelper.getDateTimeOffsetNow();
		jobAction.setTimestamp(dto);

		jobAction.setStatus(ActionStatus.RUNNING);
		jobAction.setTitleId(userCreatedAction);

		/*
		 * Determine the value for requestingUserName
		 */
		if (jobParameters != null) {
			String requestedUserName = jobParameters.getUserName();
			// The user name is qualified by the target network id: id "HOST" and user "admin" give
			// "HOST\admin". With null parameters no requesting user is set.
			jobAction.setRequestingUserName(job.getJobInfo().getTargetNetworkId() + "\\"+ requestedUserName);
		}

		// The job's earlier actions, restored ones included, are kept.
		ArrayOfJobAction arrayOfJobAction = job.getJobInfo().getStatus().getActions();
		// A job with no action list yet gets a new one, which is then stored back on the status.
		if (arrayOfJobAction == null) {
			arrayOfJobAction = new ArrayOfJobAction();
		}
		arrayOfJobAction.getJobAction().add(jobAction);
		job.getJobInfo().getStatus().setActions(arrayOfJobAction);
	}

	/**
	 * Completes only the first RUNNING action whose title equals userAction. The isJobActionSet
	 * guard returns early when the list is missing or empty, so the titled lookup never meets a
	 * null list here.
	 */
	public void updateActionInCompletedState(IJob job, String userAction) {
		if (isJobActionSet(job)) {
			JobAction lastJobActionInRunningState = getLastJobActionInRunningState(job,userAction);
			if (lastJobActionInRunningState != null) {
				lastJobActionInRunningState
				.setMessageId("JobDispatcherTaskCompleted");
				lastJobActionInRunningState.setStatus(ActionStatus.COMPLETED);
				lastJobActionInRunningState.setDuration(calculateDuration(lastJobActionInRunningState));
			}
		}
	}

	public JobAction getLastJobActionInRunningState(IJob job, String userAction) {
		List<JobAction> jobActionList = job.getJobInfo().getStatus().getActions().getJobAction();

		for(JobAction jobAction: jobActionList)
		{
			// Each entry needs a non-null status, and each RUNNING one a non-null title, because
			// equals is called on them.
			if(jobAction.getStatus().equals(ActionStatus.RUNNING) && jobAction.getTitleId().equals(userAction))
			{
				return jobAction;
			}
		}
		return null;
	}

	public boolean isJobActionSet(IJob job) {
		if (job.getJobInfo().getStatus().getActions() == null) {
			return false;
		}
		List<JobAction> previousJobAction = job.getJobInfo().getStatus().getActions().getJobAction();
		// False when the list is missing or empty; the completion methods use this as their guard.
		return ((previousJobAction.size() > 0) ? true : false);
	}

	public boolean isLastJobActionInRunningState(IJob job) {
		JobAction previousJobAction = getLastJobAction(job);
		// Through getLastJobAction this fails on an empty list (IndexOutOfBoundsException) or a
		// missing one (NullPointerException); callers can check isJobActionSet first.
		return ((previousJobAction.getStatus() == ActionStatus.RUNNING) ? true
				: false);
	}

	public JobAction getLastJobAction(IJob job) {
		List<JobAction> previousJobAction = job.getJobInfo().getStatus().getActions().getJobAction();
		// The newest action is the last element, because createActionInRunningState appends to the
		// end.
		return previousJobAction.get(previousJobAction.size() - 1);
	}

	/**
	 * Returns the first RUNNING action in list order, not the newest one. Returns null if none is
	 * running, or the job has no actions yet.
	 */
	public JobAction getLastJobActionInRunningState(IJob job) {
		if (job.getJobInfo().getStatus().getActions() == null) {
			return null;
		}
		List<JobAction> jobActionList = job.getJobInfo().getStatus().getActions().getJobAction();

		for(JobAction jobAction: jobActionList)
		{
			if(jobAction.getStatus().equals(ActionStatus.RUNNING))
			{
				return jobAction;
			}
		}
		return null;
	}

	/*
	 * Calculate JobDuration.
	 * @param jobAction.
	 * @return Duration
	 */
	private Duration calculateDuration(JobAction jobAction) {
		return DateTimeOffsetHelper.calcDurationNow(jobAction.getTimestamp());
	}


}
