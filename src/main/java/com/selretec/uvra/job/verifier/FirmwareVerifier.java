/*
 * Fails verification when the source, or the target when one is given, reports UEFI firmware
 * through its management service. onRun posts 25% progress and queries the source first. It stops
 * at the first UEFI side with an ERROR and otherwise records SUCCESS, and every outcome ends at
 * 100% with an update to the owner activity.
 */
package com.selretec.uvra.job.verifier;

import com.doubletake.common.contract.managmentservice.IManagementService;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;

import contract.jobs.doubletake.VerificationStep;

import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_common.NameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.PropertyBag;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class FirmwareVerifier extends Verifier {
    /**
     * The target service stays null when the two-argument constructor is used, which makes onRun
     * skip the target check.
     */
    private IManagementService sourceManagementService = null;
    private IManagementService targetManagementService = null;

    public FirmwareVerifier(VerificationActivity ownerActivity, IManagementService sourceManagementService, IManagementService targetManagementService) {
        super(ownerActivity);
        this.sourceManagementService = sourceManagementService;
        this.targetManagementService = targetManagementService;
    }

    public FirmwareVerifier(VerificationActivity ownerActivity, IManagementService sourceManagementService) {
        super(ownerActivity);
        this.sourceManagementService = sourceManagementService;
    }

    @Override
    protected void onRun(VerificationStep vstep) throws Exception {
        vstep.setProgress(25);
        getOwnerActivity().updateVerificationStep(vstep);

        // An exception from the query is not caught here and propagates out of onRun before any
        // status is set.
        boolean isSourceUefi = checkIfInEFIFirmware(sourceManagementService);

        if (isSourceUefi) {
            // UEFI firmware on the source is not supported
            vstep.setStatus(VerificationStatus.ERROR);
            vstep.setMessageKey("FirmwareMessageKeyErrorSourceUefiNotSupported");
            vstep.setProgress(100);
            getOwnerActivity().updateVerificationStep(vstep);
            return;
        }

        // The target is checked only after the source passed, so a job with UEFI on both sides
        // reports the source message.
        if(null != targetManagementService){
            boolean isTargetUefi = checkIfInEFIFirmware(targetManagementService);
            if (isTargetUefi) {
                // UEFI firmware on the target is not supported
                vstep.setStatus(VerificationStatus.ERROR);
                vstep.setMessageKey("FirmwareMessageKeyErrorTargetUefiNotSupported");
                vstep.setProgress(100);
                getOwnerActivity().updateVerificationStep(vstep);
                return;
            }
        }

        vstep.setStatus(VerificationStatus.SUCCESS);
        vstep.setMessageKey("FirmwareMessageKeySuccess");

        vstep.setProgress(100);
        getOwnerActivity().updateVerificationStep(vstep);
    }

    /**
     * The fresh step shown before onRun runs: no fix offered, 0% progress and IN_PROGRESS status.
     */
    @Override
    public VerificationStep computeInitialUpdate() {
        VerificationStep vstep = new VerificationStep();
        vstep.setCanFix(false);
        vstep.setId("FirmwareVerifier");
        vstep.setIndex(getStepNumber());
        vstep.setMessageFormatParameters(null);
        vstep.setMessageKey("FirmwareMessageKeyInProgress");
        vstep.setProgress(0);
        vstep.setStatus(VerificationStatus.IN_PROGRESS);
        vstep.setTitleKey("FirmwareTitleKey");
        return vstep;
    }


    /**
     * Asks the service for the single option isEFIEnabled and returns, cast to Boolean, the value
     * of the first pair with that exact name. An empty bag, or one without that name, yields
     * false, so a service that does not report the option is treated as non-UEFI.
     */
    private static boolean checkIfInEFIFirmware(IManagementService managementService) throws Exception {
        ArrayOfstring arrayOfString = new ArrayOfstring();
        arrayOfString.getString().add("isEFIEnabled");

        PropertyBag option = managementService.getOptions(arrayOfString);

        if (!option.getNameValuePairs().getNameValuePair().isEmpty()) {

            List<NameValuePair> nameValuePairList = option.getNameValuePairs().getNameValuePair();
            for (NameValuePair nameValuePair : nameValuePairList) {
                if (nameValuePair.getName().equals("isEFIEnabled")) {
                    return (Boolean) nameValuePair.getValue();
                }
            }
        }
        return false;
    }
}
