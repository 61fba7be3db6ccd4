/*
 * Checks the target's license through the licensing service and never blocks the job. A valid
 * license gives SUCCESS, while an invalid license or a failed check gives WARNING. The three
 * message keys and the completion value are fixed fields shared by computeInitialUpdate and onRun.
 * Unlike the other checks in this package, onRun sends only one update, at completion.
 */
package com.selretec.fullserver.job.verifier;

import com.selretec.common.licensing.LicensingService;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.job.verifier.ApplianceLicenseVerifier;

import contract.jobs.doubletake.VerificationStep;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

/**
 *
 * Check to determine if we have a license key. If there is no valid key, we still allow the connection
 * but return warning.
 *
 */
public class TargetActivationCodeVerifier extends Verifier
{
	private final String StatusInProgressKey = "FullServerTargetLicenseKeyInProgress"; 
    private final String StatusSuccessKey = "FullServerTargetLicenseKeySuccess"; 
    private final String StatusWarningKey = "FullServerTargetLicenseKeyWarning"; 
    
    private final int ProgressComplete = 100; 

    /**
     * The logger is created for ApplianceLicenseVerifier's class, so this verifier's messages
     * appear under that logger's category.
     */
    private static Log log = LoggingManager.getStaticLogger(ApplianceLicenseVerifier.class);

    private LicensingService targetLicenseService;

    public TargetActivationCodeVerifier(VerificationActivity ownerActivity, LicensingService targetLicenseService)
    {
        super(ownerActivity);
        this.targetLicenseService = targetLicenseService;
    }

    @Override
    public VerificationStep computeInitialUpdate()
    {
        VerificationStep vstep = new VerificationStep();
        vstep.setCanFix(false);
        vstep.setId("FullServerTargetLicenseVerifier");
        vstep.setTitleKey("FullServerTargetLicenseLicenseKey");
        vstep.setIndex(this.getStepNumber());
        vstep.setMessageFormatParameters(null);
        vstep.setMessageKey(this.StatusInProgressKey);
        vstep.setProgress(0);
        vstep.setStatus(VerificationStatus.IN_PROGRESS);
        return vstep;
    }

    /**
     * We return warning if there is no valid license on the target.
     */
    @Override
    protected void onRun(VerificationStep vstep) throws Exception
    {
    	// Starts false, so any path that does not get a true answer from the service ends in the
    	// WARNING branch below.
    	boolean licenseValidator = false;
    	
    	try
    	{
    		licenseValidator = targetLicenseService.isLicenseValid();
    	}
    	catch(Exception e)
    	{
    		// An exception from isLicenseValid is caught here and not rethrown. licenseValidator
    		// stays false, so the else branch below sets the same WARNING status and key and also
    		// logs the error.
    		vstep.setStatus(VerificationStatus.WARNING);
    		vstep.setMessageKey(this.StatusWarningKey);
    	}

        if (licenseValidator)
        {
            vstep.setStatus(VerificationStatus.SUCCESS);
            vstep.setMessageKey(this.StatusSuccessKey);
        }
        else
        {
            log.error("Appliance license is invalid.");

            vstep.setStatus(VerificationStatus.WARNING);
            vstep.setMessageKey(this.StatusWarningKey);
        }

        // Set only after the status is decided. This is the single update onRun sends, so the
        // activity sees IN_PROGRESS at 0 until here.
        vstep.setProgress(this.ProgressComplete);
        this.getOwnerActivity().updateVerificationStep(vstep);
    }
}
