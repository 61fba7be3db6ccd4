/*
 * Checks the licensing of a job's source and target servers and reports the outcome as one
 * verification step. computeInitialUpdate builds the in-progress step. onRun fetches both servers'
 * product info from the core engine provider, and verifyLicenses then picks the status and message
 * key through the product-code, target-configuration and activation-code checks. The DTMU tests
 * read the name/value attributes of the first activation code in each list, and the target
 * configuration check reads the management service configuration held by the instance. onRun
 * always ends by setting progress to 100 and pushing the step to the owner activity.
 */
package com.selretec.uvra.job.verifier;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.selretec.common.configuration.ManagementServiceConfiguration;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationAttribute;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationCode;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationStatus;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class EngineVerifier extends Verifier {

    private static Log log = LoggingManager.getStaticLogger(EngineVerifier.class);
    /**
     * Message keys put on the step for each outcome. The failure keys separate three cases: no
     * valid source license, engine not reachable, and a disallowed product or license mix.
     */
    private final String StatusInProgressKey = "UvraEngineMessageKeyInProgress";
    private final String StatusSuccessKey = "UvraEngineMessageKeySuccess";
    private final String StatusFailureNoLicenseKey = "UvraEngineMessageKeyNoLicense";
    private final String StatusFailureNotRunningKey = "UvraEngineMessageKeyNotRunning";
    private final String StatusWrongProductLicenseKey = "UvraEngineMessageKeyWrongProductLicense";
    private final int ProgressComplete = 100;
    /**
     * Activation attribute names read by isSourceDTMU and isTargetDTMU. An attribute counts only
     * when its numeric value is exactly 1.
     */
    static String dtmuAttribute = "LF_SPLA";
    static String sourceAttribute = "LF_SOURCE";
    static String targetAttribute = "LF_TARGET";

    private CoreEngineProvider coreEngineProvider;
    private ManagementServiceConfiguration managementServiceConfiguration;

    public EngineVerifier(VerificationActivity ownerActivity,
                          CoreEngineProvider coreEngineProvider,
                          ManagementServiceConfiguration managementServiceConfiguration) {
        super(ownerActivity);
        this.coreEngineProvider = coreEngineProvider;
        this.managementServiceConfiguration = managementServiceConfiguration;
    }

    @Override
    public VerificationStep computeInitialUpdate() {
        VerificationStep vstep = new VerificationStep();
        vstep.setCanFix(false);
        vstep.setId("UvraEngineVerifier");
        vstep.setTitleKey("UvraEngineTitleKey");
        vstep.setIndex(getStepNumber());
        vstep.setMessageFormatParameters(null);
        vstep.setMessageKey(StatusInProgressKey);
        vstep.setProgress(0);
        vstep.setStatus(VerificationStatus.IN_PROGRESS);
        return vstep;
    }

    @Override
    protected void onRun(VerificationStep vstep) throws Exception {
        try
        {
            ProductInfo sourceProductInfo = coreEngineProvider.getSourceProductInfo();
            ProductInfo targetProductInfo = coreEngineProvider.getTargetProductInfo();
            // A null activation status is treated as the engine not answering. It becomes an ERROR
            // with the not-running key and no license check runs, and verifyLicenses relies on
            // this status being non-null.
            if (sourceProductInfo.getActivationStatus() == null){
                vstep.setStatus(VerificationStatus.ERROR);
                vstep.setMessageKey(StatusFailureNotRunningKey);
            } else {
                verifyLicenses(vstep, sourceProductInfo, targetProductInfo);
            }
        }
        catch(Exception e)
        {
            // Any failure while fetching or checking product info lands here and is reported as
            // WARNING rather than ERROR, including failures thrown inside verifyLicenses.
            log.warn("Failed to determine source server activation status. ", e);
            vstep.setStatus(VerificationStatus.WARNING);
            vstep.setMessageKey(StatusFailureNotRunningKey);
        }
        // Runs on every path, so the activity always sees a finished step.
        vstep.setProgress(ProgressComplete);
        getOwnerActivity().updateVerificationStep(vstep);
    }

    /**
     * Sets status and message key on vstep without pushing it, since onRun does the update. An
     * invalid source license goes straight to the no-license error before any code checks run.
     */
    public void verifyLicenses(VerificationStep vstep, ProductInfo sourceProductInfo, ProductInfo targetProductInfo) {
        if(sourceProductInfo.getActivationStatus().isIsValid()){

            boolean productCodesValid = areProductCodesValid(sourceProductInfo);
            boolean productActivationCodesValid = true;
            // Target-side checks run only when the target has activation codes; with an empty
            // target list only the source product code decides. Example: a source code with an
            // allowed product and no target codes gives SUCCESS.
            if(!targetProductInfo.getActivationStatus().getCodes().getActivationCode().isEmpty()){
                // Returns before the activation-code comparison, so a misconfigured target reports
                // its own message key instead of the wrong-license one.
                if(!checkIfTargetProperlyConfigured(targetProductInfo)) {
                    vstep.setStatus(VerificationStatus.ERROR);
                    vstep.setMessageKey("UvraEngineMessageKeyTargetDTMUNotConfigured");
                    return;
                }
                productActivationCodesValid = areProductActivationCodesValid(sourceProductInfo, targetProductInfo);
            }

            if(productCodesValid && productActivationCodesValid) {
                vstep.setStatus(VerificationStatus.SUCCESS);
                vstep.setMessageKey(StatusSuccessKey);
            } else {
                vstep.setStatus(VerificationStatus.ERROR);
                vstep.setMessageKey(StatusWrongProductLicenseKey);
            }
        }
        else {
            vstep.setStatus(VerificationStatus.ERROR);
            vstep.setMessageKey(StatusFailureNoLicenseKey);
        }
    }

    /**
     * Takes the first source activation code and passes if its product code equals any code in
     * LvraProductCodes. Example: a product code of 69 matches the second constant and returns
     * true; any value other than 34 or 69 logs and returns false.
     */
    protected boolean areProductCodesValid(ProductInfo sourceProductInfo) {

        ActivationStatus sourceActivationStatus = sourceProductInfo.getActivationStatus();
        List<LvraProductCodes> productCodesThatCanConnect = Arrays.asList(LvraProductCodes.values());
        List<ActivationCode> activationCodes = sourceActivationStatus.getCodes().getActivationCode();
        // A null list means no codes at all and fails the check; only the first entry of a
        // non-null list is considered.
        if(activationCodes != null) {
            final ActivationCode sourceActivationCode = activationCodes.get(0);

            boolean isProductAllowedToConnect = Iterables.any(productCodesThatCanConnect, new Predicate<LvraProductCodes>() {
                @Override
                public boolean apply(LvraProductCodes input) {
                    if (input.getProductCode() == sourceActivationCode.getProductCode().intValue()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            if(!isProductAllowedToConnect) {
                log.error("Source does not have product codes that are allowed to connect.");
            }

            return isProductAllowedToConnect;
        } else
        {
            log.error("Source does not have any activation codes set.");
            return false;
        }
    }

    /**
     * Compares only the first activation code on each side and rejects three mixes: a source-DTMU
     * source paired with a target lacking target-DTMU, a source code marked as target-DTMU, and a
     * target code marked as source-DTMU. Any other combination passes, including neither side
     * being DTMU.
     */
    protected boolean areProductActivationCodesValid(final ProductInfo sourceProductInfo, final ProductInfo targetProductInfo) {
        List<ActivationCode> sourceActivationCodes = sourceProductInfo.getActivationStatus().getCodes().getActivationCode();
        final ActivationCode sourceActivationCode = sourceActivationCodes.get(0);

        List<ActivationCode> targetActivationCodes = targetProductInfo.getActivationStatus().getCodes().getActivationCode();
        final ActivationCode targetActivationCode = targetActivationCodes.get(0);

        boolean sourceHasDTMU = isSourceDTMU(sourceActivationCode);
        boolean targetHasDTMU = isTargetDTMU(targetActivationCode);

        if(sourceHasDTMU && !targetHasDTMU) {
            log.error("If source is DTMU, target DTMU license is required.");
            return false;
        }
        if(isTargetDTMU(sourceActivationCode)) {
            log.error("Source server has target DTMU.");
            return false;
        }
        if(isSourceDTMU(targetActivationCode)) {
            log.error("Target server has source DTMU.");
            return false;
        }
        return true;
    }

    /**
     * Only a target whose first code is target-DTMU needs configuration. For such a target, the
     * DTMU user name and service provider must not begin with "unknown" and metered usage must be
     * enabled; otherwise the values are logged and false is returned.
     */
    private boolean checkIfTargetProperlyConfigured(ProductInfo targetProductInfo) {

        List<ActivationCode> targetActivationCodes = targetProductInfo.getActivationStatus().getCodes().getActivationCode();
        final ActivationCode targetActivationCode = targetActivationCodes.get(0);
        boolean targetHasDTMU = isTargetDTMU(targetActivationCode);

        if(!targetHasDTMU) {
            return true;
        }

        if(!managementServiceConfiguration.getDtmuUserName().startsWith("unknown") &&
           !managementServiceConfiguration.getDtmuServiceProvider().startsWith("unknown") &&
            managementServiceConfiguration.isDtMeteredUsageEnabled()) {
            return true;
        }
        else {
            log.error("DTMU configuration not set properly on the target with user : " + managementServiceConfiguration.getDtmuUserName() + " serviceProvider : "  +
                                 managementServiceConfiguration.getDtmuServiceProvider() + ". Service status on the machine : " + managementServiceConfiguration.isDtMeteredUsageEnabled() +
                                 ". Target is configured to have a DTMU code : " + targetActivationCode.getCode());
            return false;
        }
    }

    /**
     * True when the code has both the DTMU attribute and the source attribute set to 1, in either
     * order. The continue skips the early-exit test on the iteration that finds the DTMU
     * attribute, which can only delay the break and does not change the result. Example:
     * [LF_SOURCE=1, LF_SPLA=1] sets hasSource, then hasDtmu, and returns true, while [LF_SPLA=1,
     * LF_SOURCE=0] returns false.
     */
    private boolean isSourceDTMU(ActivationCode activationCode) {
        boolean hasDtmu = false;
        boolean hasSource = false;
        for(ActivationAttribute attr : activationCode.getAttributes().getActivationAttribute()) {
            if(attr.getName().equals(dtmuAttribute) && attr.getValue().longValue() == 1L) {
                hasDtmu = true;
                continue;
            }
            if(attr.getName().equals(sourceAttribute) && attr.getValue().longValue() == 1L) {
                hasSource = true;
            }
            if(hasDtmu && hasSource) {
                break;
            }
        }
        return hasDtmu && hasSource;
    }

    /**
     * Same scan as isSourceDTMU, but pairing the DTMU attribute with the target attribute. A code
     * carrying all three attributes counts as both source and target DTMU.
     */
    private boolean isTargetDTMU(ActivationCode activationCode) {
        boolean hasDtmu = false;
        boolean hasTarget = false;
        for(ActivationAttribute attr : activationCode.getAttributes().getActivationAttribute()) {
            if(attr.getName().equals(dtmuAttribute) && attr.getValue().longValue() == 1L) {
                hasDtmu = true;
                continue;
            }
            if(attr.getName().equals(targetAttribute) && attr.getValue().longValue() == 1L) {
                hasTarget = true;
            }
            if(hasDtmu && hasTarget) {
                break;
            }
        }
        return hasDtmu && hasTarget;
    }

    /**
     * Product codes the source may carry to pass areProductCodesValid. Each number is compared as
     * an int against the activation code's product code.
     */
    enum LvraProductCodes {
        DBTK_AVAILABILITY_VIRTUAL_EDITION_FOR_LINUX(34),
        DBTK_AVAILABILITY_STANDARD_EDITION_FOR_LINUX(69);

        private int productCode;

        private LvraProductCodes(int productCode) {
            this.productCode = productCode;
        }

        public int getProductCode() {
            return productCode;
        }
    }



}
