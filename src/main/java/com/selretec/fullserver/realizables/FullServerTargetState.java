package com.selretec.fullserver.realizables;

import com.selretec.common.utils.SystemStateChanger;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.realizables.Realizable;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Realizable whose build reboots the server through SystemStateChanger.rebootThisServer. destroy
 * does nothing, so the reboot is never undone.
 */
public class FullServerTargetState implements Realizable {

	private Log jobLog;

	public FullServerTargetState(Log jobLog) {
		this.jobLog = jobLog;
	}

	/**
	 * Initiates a reboot of the target server. Failures are logged and
	 * not rethrown.
	 */
	@Override
	public void build() throws Exception {

		/* Reboot Target Server */
		try {
			jobLog.info("Failover is initiating reboot of target server.");

			restartTargetServer();

			jobLog.debug("Failover finished initiating shutdown of target server.");
		} catch (Exception e) {
			// Reboot failures are only logged as warnings. build still returns normally, so
			// callers cannot tell whether the reboot started.
			jobLog.warn(
					"Failover failed to initiate shutdown of target server",
					e);
		}

	}

	/*
	 * Restart the target server.
	 */
	private void restartTargetServer() throws Exception {

		// A new SystemStateChanger is created for each call. Despite the variable's name, it
		// performs the reboot and does no verification.
		SystemStateChanger verifier = new SystemStateChanger();

		verifier.rebootThisServer();

	}

	
	/**
	 * Nothing to undo for this Realizable.
	 */
	@Override
	public void destroy() throws Exception {
		// Do nothing
	}

	/**
	 * This Realizable has no Verifiers, so null is returned.
	 */
	@Override
	public List<Verifier> getVerifiers(VerificationActivity activity) {

		return null;
	}

	/**
	 * Returns the text describing the build operation.
	 */
	@Override
	public String getBuildText() {

		return "Rebooting the target server";
	}

	/**
	 * There is no destroy text for this Realizable.
	 */
	@Override
	public String getDestroyText() {

		// Callers that display the destroy text must handle null.
		return null;
	}

	/**
	 * Returns the log to which the job text is written.
	 */
	@Override
	public Log getLog() {
		return jobLog;
	}

	@Override
	public void addLowLevelStateForRealizable(String extendedLowLevelState) {
	}

	@Override
	public void updateLowLevelStateForRealizable(String extendedLowLevelState) {
	}

	@Override
	public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {
	}

}
