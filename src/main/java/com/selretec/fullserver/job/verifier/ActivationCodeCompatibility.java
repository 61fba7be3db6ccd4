/*
 * Checks whether the activation codes installed on the source and target servers form the one
 * combination this verifier flags, and reports the result through a single VerificationStep. onRun
 * fetches each side's ProductInfo from the CoreEngineProvider and stops with ERROR if either side
 * is unavailable. It then scans each side's activation code list for a specific product code. A
 * source holding code 69 together with a target holding code 34 yields WARNING, and any other
 * combination yields SUCCESS. Progress is pushed to the owning VerificationActivity at 25 before
 * any lookup and at 100 before each return.
 */
package com.selretec.fullserver.job.verifier;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationCode;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationStatus;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class ActivationCodeCompatibility extends Verifier {
  private CoreEngineProvider coreEngineProvider;
  private static Log log = LoggingManager.getStaticLogger(ActivationCodeCompatibility.class);

  public ActivationCodeCompatibility(VerificationActivity ownerActivity,
      CoreEngineProvider coreEngineProvider) {
    super(ownerActivity);
    this.coreEngineProvider = coreEngineProvider;
  }

  @Override
  protected void onRun(VerificationStep vstep) throws Exception {
    // The 25% update reaches the owner before either provider call, so this is the state the owner
    // holds while those calls run.
    vstep.setProgress(25);
    getOwnerActivity().updateVerificationStep(vstep);

    // A thrown exception and a null result look the same here, because the helper catches every
    // exception and returns null; both end the step with ERROR.
    ProductInfo sourceServerInfo = getSourceProductInfo(vstep);
    if (sourceServerInfo == null) {
      log.error("Unable to get serverinfo from source");
      vstep.setStatus(VerificationStatus.ERROR);
      vstep.setMessageKey("VerificationDescriptionSourceUnavailable");
      updateStepProgress(vstep);
      return;
    }

    // The target is queried only after the source fetch has succeeded, so an unavailable source
    // never triggers a target call.
    ProductInfo targetServerInfo = getTargetProductInfo(vstep);
    if (targetServerInfo == null) {
      log.error("Unable to get serverinfo from target");
      vstep.setStatus(VerificationStatus.ERROR);
      vstep.setMessageKey("VerificationDescriptionTargetUnavailable");
      updateStepProgress(vstep);
      return;
    }

    // When the helper returns true it has already set the status and message key, so this branch
    // only has to finish the progress.
    if (checkSourceAndTargetActCodeIncompatible(vstep, sourceServerInfo, targetServerInfo)) {
      updateStepProgress(vstep);
      return;
    }

    log.info("Source and Target machines are compatible");
    vstep.setStatus(VerificationStatus.SUCCESS);
    vstep.setMessageKey("VerificationActivationCodeCompatibilitySuccess");
    updateStepProgress(vstep);
  }

  /**
   * Returns true only for the source-69 and target-34 pair and marks the step WARNING rather than
   * ERROR; on false it leaves vstep untouched, and onRun then marks it SUCCESS.
   */
  private boolean checkSourceAndTargetActCodeIncompatible(VerificationStep vstep,
      ProductInfo sourceServerInfo,
      ProductInfo targetServerInfo) {
    if (SourceIsPhysicalTargetIsVirtual(sourceServerInfo, targetServerInfo)) {
      log.warn("Activation Codes on source and target are not compatible. Source has physical license and target has virtual license installed.");
      vstep.setStatus(VerificationStatus.WARNING);
      vstep.setMessageKey("VerificationActivationCodeCompatibilityFailure");
      return true;
    }
    return false;
  }

  /**
   * Every finishing path uses this: it forces progress to 100 and pushes the step, and any
   * JAXBException from the push propagates out of onRun.
   */
  private void updateStepProgress(VerificationStep vstep) throws JAXBException {
    vstep.setProgress(100);
    getOwnerActivity().updateVerificationStep(vstep);
  }

  private ProductInfo getTargetProductInfo(VerificationStep vstep) {
    ProductInfo targetServerInfo = null;
    try {
      // Any exception from the provider is logged and swallowed, so null is the only failure
      // signal onRun receives.
      targetServerInfo = coreEngineProvider.getTargetProductInfo();
    } catch (Exception e) {
      log.error("Unable to get serverinfo from target : " + e);
    }
    return targetServerInfo;
  }

  private ProductInfo getSourceProductInfo(VerificationStep vstep) {
    ProductInfo sourceServerInfo = null;
    try {
      sourceServerInfo = coreEngineProvider.getSourceProductInfo();
    } catch (Exception e) {
      log.error("Unable to get serverinfo from source : " + e);
    }
    return sourceServerInfo;
  }

  private boolean SourceIsPhysicalTargetIsVirtual(ProductInfo sourceServerInfo,
      ProductInfo targetServerInfo) {

    return isSourcePhysical(sourceServerInfo) && isTargetVirtual(targetServerInfo);

  }

  /**
   * True when at least one target activation code has product code 34; an empty code list gives
   * false.
   */
  private boolean isTargetVirtual(ProductInfo targetServerInfo) {
    ActivationStatus sourceActivationStatus = targetServerInfo.getActivationStatus();
    List<ActivationCode> activationCodes = sourceActivationStatus.getCodes().getActivationCode();
    Predicate<ActivationCode> isSourceProductPhysical = new Predicate<ActivationCode>() {

      @Override
      public boolean apply(ActivationCode input) {
        if (input.getProductCode().intValue() == 34) {
          return true;
        }
        return false;
      }
    };
    return Lists.newArrayList(Iterables.filter(activationCodes, isSourceProductPhysical)).size() > 0;
  }

  /**
   * Runs the same scan as isTargetVirtual against product code 69 on the source list; intValue()
   * unboxes the product code, so an entry without one would throw.
   */
  private boolean isSourcePhysical(ProductInfo sourceServerInfo) {
    ActivationStatus sourceActivationStatus = sourceServerInfo.getActivationStatus();
    List<ActivationCode> activationCodes = sourceActivationStatus.getCodes().getActivationCode();
    Predicate<ActivationCode> isSourceProductPhysical = new Predicate<ActivationCode>() {

      @Override
      public boolean apply(ActivationCode input) {
        if (input.getProductCode().intValue() == 69) {
          return true;
        }
        return false;
      }
    };
    return Lists.newArrayList(Iterables.filter(activationCodes, isSourceProductPhysical)).size() > 0;
  }

  @Override
  public VerificationStep computeInitialUpdate() {
    // The step starts IN_PROGRESS at 0%, is not fixable, and takes its position from
    // getStepNumber().
    VerificationStep vstep = new VerificationStep();
    vstep.setCanFix(false);
    vstep.setId("ActivationCodeCompatibility");
    vstep.setIndex(getStepNumber());
    vstep.setMessageFormatParameters(null);
    vstep.setMessageKey("ActivationCodeCompatibilityInProgress");
    vstep.setProgress(0);
    vstep.setStatus(VerificationStatus.IN_PROGRESS);
    vstep.setTitleKey("VerificationDescriptionActivationCodeCompatibility");
    return vstep;
  }

}
