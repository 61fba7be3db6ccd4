/*
 * Validates the name chosen for a replica virtual machine, first locally and then against the
 * target host through VimServiceProvider, and reports the result as a verification step.
 * computeInitialUpdate builds the in-progress step. onRun sends a 25% update, and then each exit
 * path sets a status, a message key and progress 100 before sending one final update. A malformed
 * name or an existing machine with the same name is an error. If the host lookup throws, the step
 * only warns. A name succeeds only when it passes both checks.
 */
package com.selretec.uvra.job.verifier;

import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class ReplicaNameVerifier extends Verifier {
	private static Log log = LoggingManager.getStaticLogger(ReplicaNameVerifier.class);
	private String replicaName;
	private VimServiceProvider vimServiceProvider;

	public ReplicaNameVerifier(VerificationActivity ownerActivity, String replicaName, VimServiceProvider vimServiceProvider) {
		super(ownerActivity);
		this.replicaName = replicaName;
		this.vimServiceProvider = vimServiceProvider;
	}

	@Override
	public VerificationStep computeInitialUpdate() {
		VerificationStep vstep = new VerificationStep();
		vstep.setCanFix(false);
		vstep.setId("UvraReplicaNameVerifier");
		vstep.setIndex(getStepNumber());
		vstep.setMessageFormatParameters(null);
		vstep.setMessageKey("UvraReplicaNameMessageKeyInProgress");
		vstep.setProgress(0);
		vstep.setStatus(VerificationStatus.IN_PROGRESS);
		vstep.setTitleKey("UvraReplicaNameTitleKey");
		return vstep;
	}

	@Override
	protected void onRun(VerificationStep vstep) throws Exception {
		// This intermediate update is sent before any check, and it is not inside the try, so an
		// exception here escapes onRun before validation starts.
		vstep.setProgress(25);
		getOwnerActivity().updateVerificationStep(vstep);
		// assume failure
		vstep.setStatus(VerificationStatus.ERROR);
		vstep.setMessageKey("UvraReplicaNameMessageKeyFailure");
		// validate the replica name
		if (!isValidReplicaName(replicaName)) {
			log.error("The replica name " + replicaName + " is invalid.");
			// set error status
			vstep.setStatus(VerificationStatus.ERROR);
			vstep.setMessageKey("UvraReplicaNameInvalidMessageKeyFailure");
			vstep.setProgress(100);
			getOwnerActivity().updateVerificationStep(vstep);
			return;
		}
		// fail if the name already exists on the target host
		try {
			// The host is queried only for names that passed isValidReplicaName, so a null or
			// malformed name never reaches the provider.
			if (vimServiceProvider.replicaAlreadyExistsInHost(replicaName)) {
				log.error("A virtual machine with the name " + replicaName + " is already registered on the target.");
				// set fail status
				vstep.setStatus(VerificationStatus.ERROR);
				vstep.setMessageKey("UvraReplicaNameDuplicateMessageKeyFailure");
				vstep.setProgress(100);
				getOwnerActivity().updateVerificationStep(vstep);
				return;
			}
			
		} catch(Exception e)	{
			// the target could not be checked; report a warning
			vstep.setStatus(VerificationStatus.WARNING);
			// The caught exception is not logged; it shows up only as the warning status and key.
			vstep.setMessageKey("UvraReplicaNameMessageKeyWarning");
			vstep.setProgress(100);
			getOwnerActivity().updateVerificationStep(vstep);
			return;
		}
		vstep.setStatus(VerificationStatus.SUCCESS);
		vstep.setMessageKey("UvraReplicaNameMessageKeySuccess");
		vstep.setProgress(100);
		getOwnerActivity().updateVerificationStep(vstep);
	}

	// cheap validation of replica name on the client
	static boolean isValidReplicaName(String name) {
		// Checks run in order: null, empty, longer than 80 characters, leading or trailing space,
		// then forbidden characters. For example, "web 01" passes, " web01" fails on its leading
		// space, "web:01" fails on the colon, and a name of exactly 80 characters is accepted.
		if (name == null) {
			return false;
		}
		if (name.length() == 0 || name.length() > 80) {
			return false;
		}
		// Only the space character is tested at the ends, so a leading tab does not fail this
		// check.
		if (name.startsWith(" ") || name.endsWith(" ")) {
			return false;
		}
		// Each entry is a one-character string tested with `contains`, so a forbidden character is
		// rejected wherever it appears in the name.
		List<String> INVALID_CHARS = Arrays.asList("#", "/", "\\", ":", "*", "?", "\"", "<", ">", "|");
		for (String s : INVALID_CHARS) {
			if (name.contains(s)) {
				return false;
			}
		}
		return true;
	}
}
