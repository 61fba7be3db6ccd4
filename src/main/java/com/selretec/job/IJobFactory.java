/*
 * Declares a factory that checks whether a workload type is supported, creates jobs from creation
 * options or from a workload type plus an existing JobInfo, and builds qualification results from
 * job credentials. It computes recommended job options for a workload between a source and a
 * target server on a given host. It can then update those recommendations from qualification
 * results, current job options and credentials.
 */
package com.selretec.job;

import com.selretec.vimwrapper.VimHost;

import org.datacontract.schemas._2004._07.doubletake_common.Workload;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobQualificationResults;
import org.datacontract.schemas._2004._07.doubletake_jobs.RecommendedJobOptions;

public interface IJobFactory {

	public boolean isCompatible(String workloadType);

	public IJob create(CreateOptions commonConfig);

	public IJob createAndInitialize(String workloadType, JobInfo jobInfo);

	public JobQualificationResults getQualificationResults(JobCredentials credentials);

	public RecommendedJobOptions getRecommendedJobOptions(Workload jobWorkload,
			ServerInfo sourceServerInfo, ServerInfo targetServerInfo,
			VimHost targetHostWrapper);

	public RecommendedJobOptions updateRecommendedJobOptions(
			JobQualificationResults qualificationResults, JobOptions jobOptions, Workload jobWorkload, JobCredentials jobCredentials);

}
