package com.selretec.licensing;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.annotations.EngineLicense;
import com.selretec.common.licensing.LicensingService;
import com.selretec.common.licensing.dtmu.DtMeteredUsageReporting;
import com.selretec.job.IJob;
import com.selretec.job.JobCache;
import com.selretec.utils.logging.LoggingManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationAttribute;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationCode;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationStatus;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;

public class ManagementServiceLicensing implements LicensingService {
	private static Log log = LoggingManager.getStaticLogger(ManagementServiceLicensing.class);
  
	
	/**
	 * The engineLicensingService is the real way how we go to check for the license.
	 * We have a secondary purpose which is managing if we should allow for DTMU events to be
	 * sent or not.
	 * 
	 */
	private final LicensingService engineLicensingService;
	private final DtMeteredUsageReporting dtmuReporter;
	/**
	 * Tri-state cache: -1 means not yet checked, 0 invalid, 1 valid.
	 */
	private AtomicInteger licenseValid = new AtomicInteger(-1);
	/**
	 * The DTMU check runs only when validation is called with both arguments null.
	 */
	private AtomicBoolean shouldCheckForDtmu = new AtomicBoolean(true);
	/**
	 * Determines if SPLA/subscription based licensing is in place.
	 */
	static String dtmuAttribute = "LF_SPLA";
	/**
	 * Determines if the target is a supported target.  If either dtmuAttribute or targetAttribute is missing,
	 * DTMU reporting is not enabled.
	 */
	static String targetAttribute = "LF_TARGET";
	private final JobCache jobCache;

	@Inject
	ManagementServiceLicensing(
	@EngineLicense LicensingService engineLicensingService,
	DtMeteredUsageReporting dtmuReporter,
	JobCache jobCache){
		this.engineLicensingService = engineLicensingService;
		this.dtmuReporter = dtmuReporter;
		this.jobCache = jobCache;
	}

	/*
	 * Set the activation codes to be used.
	 */
	@Override
	public ActivationStatus setActivationParameters(
	ArrayOfstring codes, ArrayOfstring additionalCodes) {
		// Without an engine service, an empty ActivationStatus is returned and the cached state is
		// left unchanged.
		if (engineLicensingService != null) {
			ActivationStatus status = engineLicensingService.setActivationParameters(codes, additionalCodes);
			// Setting codes always rechecks DTMU. An invalid result also stops every job not in
			// the Created state.
			checkForDtmu(status);
			if(status.isIsValid()){
				licenseValid.set(1);
			} else{
				licenseValid.set(0);
				stopAllJobs();
			}
			return status;
		}
		return new ActivationStatus();
	}

	@Override
	public ActivationStatus validateActivationParameters(
	ArrayOfstring activationCodes, ArrayOfstring additionalCodes) {
		if (engineLicensingService != null) {
			//if both parms are null, check for dtmu enablement
			shouldCheckForDtmu.set(null == activationCodes && null == additionalCodes);
			ActivationStatus status = engineLicensingService.validateActivationParameters(activationCodes, additionalCodes);
			// getAndSet(false) consumes the flag so it is used once per call.
			if(shouldCheckForDtmu.getAndSet(false)){
				checkForDtmu(status);
			}
			if(status.isIsValid()){
				licenseValid.set(1);
			} else{
				licenseValid.set(0);
			}
			return status;
		}
		return new ActivationStatus();
	}

	private void checkForDtmu(ActivationStatus status) {
		if(null != dtmuReporter){
			// With no codes, the reporter is neither started nor stopped.
			if(null == status || null == status.getCodes() || status.getCodes().getActivationCode().isEmpty()){
				return;
			}

			// Only the first activation code decides whether DTMU reporting runs.
			if(codeHasDtmuAttributes(status.getCodes().getActivationCode().get(0))){
				dtmuReporter.initialize();
			}else{
				dtmuReporter.stop();
			}
		}
	}

	/**
	 * Both attributes must have value 1, in any order. For example, LF_SPLA=1 with LF_TARGET=0
	 * gives false.
	 */
	private boolean codeHasDtmuAttributes(ActivationCode activationCode) {
		boolean hasDtmu = false;
		boolean hasTarget = false;
		for(ActivationAttribute attr : activationCode.getAttributes().getActivationAttribute()){
			if(attr.getName().equals(dtmuAttribute)&& attr.getValue().longValue() == 1L){
				hasDtmu = true;
				continue;
			}else if(attr.getName().equals(targetAttribute)&& attr.getValue().longValue() == 1L){
				hasTarget = true;
			}
			if(hasDtmu && hasTarget){
				break;
			}
		}
		return hasDtmu && hasTarget;
	}

	@Override
	public boolean isLicenseValid(){
		// The first call validates with null arguments, which also checks DTMU. Later calls answer
		// from the cache until a set or validate call updates it.
		if(licenseValid.get() == -1){
			shouldCheckForDtmu.set(true);
			Boolean isValid = validateActivationParameters(null, null).isIsValid();
			if(isValid){
				licenseValid.set(1);
			}else{
				licenseValid.set(0);
			}
			return isValid;
		}else if(licenseValid.get() == 1){
			return true;
		}
		return false;
	}
	/**
	 *  Stop all the jobs in the system if the
	 * license is not valid.
	 */
	
	private void stopAllJobs(){
		List<IJob> jobList = this.jobCache.getAllJobs();
		for(IJob job : jobList){
			// A failure on one job is printed, and the loop moves on to the next job.
			try{
				// skip jobs that are only in the Created state.
				if(!job.getCurrentState().equals("Created")){
					log.info("Stopping All jobs because Appliance License is invalid");
					job.getJobLog().info("Stopping job because Appliance License is invalid");
					job.stopJob();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	public void cacheSourceInfo(JobInfo jobInfo) {
		// Revalidates on every call, which also refreshes licenseValid and the DTMU state. It
		// reads the first activation code.
		if(codeHasDtmuAttributes(validateActivationParameters(null, null).getCodes().getActivationCode().get(0))){
			dtmuReporter.cacheSourceInfo(jobInfo);
		}
	}
}
