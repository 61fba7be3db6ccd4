/*
 * Checks a job's physical rules for excluded paths that appear in the `required` or `goodIdea`
 * lists of LinuxRequiredDirectories, and reports the result as a verification step.
 * computeInitialUpdate builds an in-progress step at progress 0. onRun starts from success and
 * collects excluded paths found in `required` as errors and those found only in `goodIdea` as
 * warnings. It then sends a single final update to the owning activity. Errors take precedence, so
 * when both kinds occur the message parameter lists only the error paths.
 */
package com.selretec.uvra.job.verifier;

import com.google.common.collect.Lists;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.LinuxRequiredDirectories;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.InclusionMode;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class PhysicalRuleVerifier extends Verifier {
	/**
	 * Supplied at construction and read twice by onRun: once for the check and once for the
	 * closing log call.
	 */
	private ArrayOfPhysicalRule physicalRules;
	private static Log log = LoggingManager.getStaticLogger(PhysicalRuleVerifier.class);

	public PhysicalRuleVerifier(VerificationActivity ownerActivity, ArrayOfPhysicalRule physicalRules) {
		super(ownerActivity);
		this.physicalRules = physicalRules;
	}

	@Override
	public VerificationStep computeInitialUpdate() {
		VerificationStep vstep = new VerificationStep();
		vstep.setCanFix(false);
		vstep.setId("LinuxPhysicalRuleVerifier");
		vstep.setIndex(getStepNumber());
		vstep.setMessageFormatParameters(null);
		vstep.setMessageKey("LinuxPhysicalRuleMessageKeyInProgress");
		vstep.setProgress(0);
		vstep.setStatus(VerificationStatus.IN_PROGRESS);
		vstep.setTitleKey("LinuxPhysicalRuleTitleKey");
		return vstep;
	}

	@Override
	protected void onRun(VerificationStep vstep) throws Exception {
		vstep.setStatus(VerificationStatus.SUCCESS);
		vstep.setMessageKey("LinuxPhysicalRuleMessageKeySuccess");
		List<String> errorFaultList = Lists.newArrayList();
		List<String> warnFaultList = Lists.newArrayList();
		ArrayOfstring commaSeperatedList = new ArrayOfstring();
		try {
			// Only rules whose inclusion is EXCLUDE are examined, and a path is matched by exact
			// string through `contains`. A path found in `required` is never also counted as a
			// warning, because the `else` branch is skipped.
			for (PhysicalRule rule : physicalRules.getPhysicalRule()) {
				if (rule.getInclusion().equals(InclusionMode.EXCLUDE)) {
					if (LinuxRequiredDirectories.required.contains(rule.getPath())) {
						errorFaultList.add(rule.getPath());
					} else if (LinuxRequiredDirectories.goodIdea.contains(rule.getPath())) {
						warnFaultList.add(rule.getPath());
					}
				}
			}

			if (!errorFaultList.isEmpty()) {
				// All offending paths are joined into one string, so the message receives a single
				// parameter; for example, if errorFaultList held "/boot" and "/etc", the parameter
				// would be "/boot, /etc".
				commaSeperatedList.getString().add(StringUtils.join(errorFaultList, ", "));
				vstep.setStatus(VerificationStatus.ERROR);
				vstep.setMessageKey("LinuxPhysicalRuleMessageKeyError");
				vstep.setMessageFormatParameters(commaSeperatedList);

				log.error("Job excludes " + commaSeperatedList.getString().get(0));
			} else if (!warnFaultList.isEmpty()) {
				commaSeperatedList.getString().add(StringUtils.join(warnFaultList, ", "));
				vstep.setStatus(VerificationStatus.WARNING);
				vstep.setMessageKey("LinuxPhysicalRuleMessageKeyWarning");
				vstep.setMessageFormatParameters(commaSeperatedList);
				log.warn("Job excludes " + commaSeperatedList.getString().get(0));
			}
		} catch (Exception e) {
			log.error(e);
			vstep.setStatus(VerificationStatus.ERROR); 
			vstep.setMessageKey("LinuxPhysicalRuleMessageKeyError");
		}
		// Progress is set to 100 on both the normal and the caught-exception path, before the
		// single update below.
		vstep.setProgress(100);
		LinuxRequiredDirectories.log("PhysicalRuleVerifier.run", physicalRules.getPhysicalRule());
		// A failure to deliver the final update is logged and swallowed, so this call never makes
		// onRun throw.
		try {
			getOwnerActivity().updateVerificationStep(vstep);
		} catch (Exception e) {
			log.error(e);
		}

	}
}
