/*
 * Declares a factory that reports whether it handles a workload type, builds Verifier lists for
 * given job options, activity, credentials and region, and can rewrite job options before they are
 * used.
 */
package com.selretec.job;

import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;

import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;

public interface IVerifierFactory {

	public boolean isJobSupportedByVerifierFactory(String workloadType);

	List<Verifier> getVerifiers(JobOptions jobOptions, VerificationActivity verificationActivity,
			boolean harvestDsk, JobCredentials jobCreds, String region);
	
	public String getUnpublishedJobId();
	
	public JobOptions preProcessJobOptions(JobOptions jobOptions);
}
