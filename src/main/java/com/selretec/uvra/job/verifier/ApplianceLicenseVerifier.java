/*
 * Checks during job verification whether the appliance's licence activation carries a product code
 * from a fixed set, and reports the outcome through one verification step. computeInitialUpdate
 * builds that step as IN_PROGRESS at 0. onRun asks the injected licensing service for the
 * activation status and hands it to areProductCodesValid. It then marks the step SUCCESS or
 * WARNING at 100 and pushes it to the owning activity once. A failure in the service call or in
 * the check also ends as a warning.
 */
package com.selretec.uvra.job.verifier;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.selretec.common.licensing.LicensingService;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationCode;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationStatus;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class ApplianceLicenseVerifier extends Verifier {

	private final String StatusInProgressKey = "UvraApplianceLicenseKeyInProgress";
	private final String StatusSuccessKey = "UvraApplianceLicenseKeySuccess";
	private final String StatusWarningKey = "UvraApplianceLicenseKeyWarning";
	/**
	 * Progress value written when the check finishes, whatever the outcome.
	 */
	private final int ProgressComplete = 100;

	private static Log log = LoggingManager
			.getStaticLogger(ApplianceLicenseVerifier.class);

	/**
	 * Supplied through setApplianceService rather than the constructor, and read only by onRun.
	 */
	private LicensingService applianceService;

	public LicensingService getApplianceService() {
		return applianceService;
	}

	public void setApplianceService(LicensingService applianceService) {
		this.applianceService = applianceService;
	}

	public ApplianceLicenseVerifier(VerificationActivity ownerActivity) {
		super(ownerActivity);
	}

	@Override
	public VerificationStep computeInitialUpdate() {
		VerificationStep vstep = new VerificationStep();
		vstep.setCanFix(false);
		vstep.setId("UvraApplianceLicenseVerifier");
		vstep.setTitleKey("UvraApplianceLicenseLicenseKey");
		vstep.setIndex(getStepNumber());
		vstep.setMessageFormatParameters(null);
		vstep.setMessageKey(StatusInProgressKey);
		vstep.setProgress(0);
		vstep.setStatus(VerificationStatus.IN_PROGRESS);
		return vstep;
	}

	@Override
	protected void onRun(VerificationStep vstep) throws Exception {
		// Starts false so that an exception from the service or from the product-code check falls
		// through to the WARNING branch below, leaving the step a warning either way.
		boolean licenseValidator = false;
		try {
			ActivationStatus licenseActivationStatus = getApplianceService()
					.validateActivationParameters(null, null);
			licenseValidator = areProductCodesValid(licenseActivationStatus);
		} catch (Exception e) {
			vstep.setStatus(VerificationStatus.WARNING);
			vstep.setMessageKey(StatusWarningKey);
		}
		if (licenseValidator) {
			vstep.setStatus(VerificationStatus.SUCCESS);
			vstep.setMessageKey(StatusSuccessKey);
		} else {
			log.error("Appliance license is invalid.");
			vstep.setStatus(VerificationStatus.WARNING);
			vstep.setMessageKey(StatusWarningKey);
		}

		// The step is pushed to the owner only once, here, so the owner sees no progress between
		// the initial 0 and this 100.
		vstep.setProgress(ProgressComplete);
		getOwnerActivity().updateVerificationStep(vstep);
	}

	/**
	 * <p>
	 * Determines whether the appliance is associated with a product code that
	 * will allow the appliance to connect.
	 * </p>
	 * 
	 * @param applianceActivationStatus
	 *            Activation status for the appliance.
	 * @return True if appliance is associated with product codes allowed to
	 *         connect, false otherwise.
	 */
	protected boolean areProductCodesValid(
			ActivationStatus applianceActivationStatus) {
		// Every enum constant counts as allowed, so adding a constant widens the accepted set
		// without touching this method.
		List<ApplianceProductCodes> productCodesThatCanConnect = Arrays
				.asList(ApplianceProductCodes.values());
		List<ActivationCode> activationCodes = applianceActivationStatus
				.getCodes().getActivationCode();
		// A null list is treated as having no codes at all and fails the check.
		if (activationCodes == null) {
			log.error("Appliance does not have any activation codes set.");
			return false;
		}
		// Only the first activation code is compared; any later codes in the list are ignored.
		final ActivationCode applianceActivationCode = activationCodes.get(0);
		// Iterables.any stops at the first constant whose number equals the activation's product
		// code; e.g. an activation with product code 69 matches the second constant and yields
		// true, while 35 matches none and yields false.
		boolean isProductAllowedToConnect = Iterables.any(
				productCodesThatCanConnect,
				new Predicate<ApplianceProductCodes>() {
					@Override
					public boolean apply(ApplianceProductCodes input) {
						if (input.getProductCode() == applianceActivationCode
								.getProductCode()) {
							return true;
						}
						return false;
					}
				});

		if (!isProductAllowedToConnect) {
			log.error("Appliance does not have product codes that are allowed to connect.");
		}

		return isProductAllowedToConnect;
	}

	/**
	 * Appliance product codes allowed to connect.
	 */
	enum ApplianceProductCodes {
		DBTK_AVAILABILITY_VIRTUAL_EDITION_FOR_LINUX(34), DBTK_AVAILABILITY_STANDARD_EDITION_FOR_LINUX(69), DBTK_AVAILABILITY_VSPHERE_RECOVERY_APPLIANCE_FOR_LINUX(
				73);

		/**
		 * The numeric value, not the constant name, is what areProductCodesValid compares with the
		 * activation code.
		 */
		private int productCode;

		ApplianceProductCodes(int productCode) {
			this.productCode = productCode;
		}

		public int getProductCode() {
			return productCode;
		}
	}
}
