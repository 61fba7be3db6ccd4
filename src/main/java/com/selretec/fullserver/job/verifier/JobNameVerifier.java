/*
 * Validates a job name with three checks run in order: not empty, contains a non-whitespace
 * character, and contains an ASCII letter or digit. onRun stops at the first check that returns
 * ERROR and writes that check's status and message key into the step. If all three pass, the last
 * check's SUCCESS result is reported.
 */
package com.selretec.fullserver.job.verifier;

import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class JobNameVerifier extends Verifier {
  private String name;
  private static Log log = LoggingManager.getStaticLogger(JobNameVerifier.class);

  public JobNameVerifier(VerificationActivity ownerActivity, String name) {
    super(ownerActivity);
    this.name = name;
  }

  @Override
  public VerificationStep computeInitialUpdate() {
    VerificationStep vstep = new VerificationStep();
    vstep.setCanFix(false);
    vstep.setId("FullServerJobNameVerifier");
    vstep.setIndex(getStepNumber());
    vstep.setMessageFormatParameters(null);
    vstep.setMessageKey("FullServerJobNameMessageKeyInProgress");
    vstep.setProgress(0);
    vstep.setStatus(VerificationStatus.IN_PROGRESS);
    vstep.setTitleKey("FullServerJobNameTitleKey");
    return vstep;
  }

  /**
   * Rejects only the zero-length string; a name made of spaces passes here and is caught by the
   * next check.
   */
  VerificationStatusAndMessageKey verifyJobNameLength() {
    if (name.isEmpty()) {
      log.error("The job name cannot be empty.");
      return new VerificationStatusAndMessageKey(VerificationStatus.ERROR,
          "FullServerJobNameMessageKeyFailure_NameCannotBeEmpty");
    }

    return new VerificationStatusAndMessageKey(VerificationStatus.SUCCESS,
        "FullServerJobNameMessageKeySuccess");
  }

  VerificationStatusAndMessageKey verifyJobNameHasNonWhitespace() {
    // find() succeeds on any single non-whitespace character anywhere in the name, so " a " passes
    // while "   " fails.
    Pattern pattern = Pattern.compile("\\S+");
    Matcher matcher = pattern.matcher(name);
    if (matcher.find()) {
      return new VerificationStatusAndMessageKey(VerificationStatus.SUCCESS,
          "FullServerJobNameMessageKeySuccess");
    }
    log.error("The job name cannot be blank. It must contain at least one alphanumeric character.");
    return new VerificationStatusAndMessageKey(
        VerificationStatus.ERROR,
        "FullServerJobNameMessageKeyFailure_NameMustContainNonWhitespace");
  }

  VerificationStatusAndMessageKey verifyJobNameHasAtleastOneAlphaNumericChar() {
    // Only ASCII letters and digits count. A name such as "--" passes the previous check but fails
    // here, and it gets the same failure message key as that check.
    Pattern pattern = Pattern.compile("[a-zA-Z0-9]");
    Matcher matcher = pattern.matcher(name);
    if (matcher.find()) {
      return new VerificationStatusAndMessageKey(VerificationStatus.SUCCESS,
          "FullServerJobNameMessageKeySuccess");
    }
    log.error("The job name must contain at least one alphanumeric character.");
    return new VerificationStatusAndMessageKey(VerificationStatus.ERROR,
        "FullServerJobNameMessageKeyFailure_NameMustContainNonWhitespace");
  }

  @Override
  protected void onRun(VerificationStep vstep) throws Exception {
    vstep.setProgress(25);
    getOwnerActivity().updateVerificationStep(vstep);

    // Each later check runs only when the previous result is not ERROR, so testResult ends as
    // either the first failure or the final SUCCESS; for example, "   " passes length, fails
    // non-whitespace, and skips the alphanumeric check.
    VerificationStatusAndMessageKey testResult = verifyJobNameLength();
    if (testResult.getVerificationStatus() != VerificationStatus.ERROR) {
      testResult = verifyJobNameHasNonWhitespace();
    }

    if (testResult.getVerificationStatus() != VerificationStatus.ERROR) {
      testResult = verifyJobNameHasAtleastOneAlphaNumericChar();
    }

    vstep.setStatus(testResult.getVerificationStatus());
    vstep.setMessageKey(testResult.getMessageKey());

    vstep.setProgress(100);
    getOwnerActivity().updateVerificationStep(vstep);
  }
}
