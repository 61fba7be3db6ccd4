/*
 * Presents an SSMValidationResult computed elsewhere as a verification step, translating its state
 * into a VerificationStatus without doing any checking of its own. computeInitialUpdate labels the
 * step with the verifier name. onRun then replaces the id and title with the result's name and
 * uses the result's message as the message key.
 */
package com.selretec.fullserver.job.verifier;

import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.ssm.api.SSMValidationResult;

import contract.jobs.doubletake.VerificationStep;

import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class DummySSMVerifier extends Verifier {

  private String verifierName;
  private SSMValidationResult ssmVerifierResult;

  public DummySSMVerifier(VerificationActivity ownerActivity, String verifierName,
      SSMValidationResult ssmValidationResult) {
    super(ownerActivity);

    this.verifierName = verifierName;
    this.ssmVerifierResult = ssmValidationResult;
  }

  @Override
  protected void onRun(VerificationStep vstep) throws Exception {
    vstep.setProgress(25);
    getOwnerActivity().updateVerificationStep(vstep);

    // FAIL and UNKNOWN both map to ERROR, WARNING maps to WARNING and PASS maps to SUCCESS; any
    // other state leaves the status as it was, for example IN_PROGRESS from the initial update.
    if (ssmVerifierResult.state.compareTo(SSMValidationResult.ValidationState.FAIL) == 0) {
      vstep.setStatus(VerificationStatus.ERROR);
    } else if (ssmVerifierResult.state.compareTo(SSMValidationResult.ValidationState.WARNING) == 0) {
      vstep.setStatus(VerificationStatus.WARNING);
    } else if (ssmVerifierResult.state.compareTo(SSMValidationResult.ValidationState.PASS) == 0) {
      vstep.setStatus(VerificationStatus.SUCCESS);
    } else if (ssmVerifierResult.state.compareTo(SSMValidationResult.ValidationState.UNKNOWN) == 0) {
      vstep.setStatus(VerificationStatus.ERROR);
    }

    // From here on the id, title and message come from the SSM result rather than verifierName, so
    // the step's id after the run can differ from the one in its initial update.
    vstep.setMessageKey(ssmVerifierResult.message);
    vstep.setId(ssmVerifierResult.name);
    vstep.setTitleKey(ssmVerifierResult.name);
    vstep.setMessageFormatParameters(null);

    vstep.setProgress(100);
    getOwnerActivity().updateVerificationStep(vstep);
  }

  @Override
  public VerificationStep computeInitialUpdate() {
    VerificationStep vstep = new VerificationStep();
    vstep.setCanFix(false);
    vstep.setId(verifierName);
    vstep.setIndex(getStepNumber());
    vstep.setMessageFormatParameters(null);
    vstep.setMessageKey(verifierName);
    vstep.setProgress(0);
    vstep.setStatus(VerificationStatus.IN_PROGRESS);
    vstep.setTitleKey(verifierName);
    return vstep;
  }

}
