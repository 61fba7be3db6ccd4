/*
 * Declares a builder that makes IJob instances from creation options, from a persisted JobInfoRoot
 * record, or from an existing JobInfo. It also computes recommended job options for a workload
 * moving between a source and a target server, and reports one workload type name through
 * workloadTypeSupported.
 */
package com.selretec.job;

import com.selretec.common.utils.persistence.JobInfoRoot;
import com.selretec.vimwrapper.IVimHost;

import org.datacontract.schemas._2004._07.doubletake_common.Workload;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.RecommendedJobOptions;

public interface IFactoryBuilder {

	public IJob create(CreateOptions createOptions);

	public IJob getJob(JobInfoRoot jobInfo);

	public RecommendedJobOptions getRecommendedJobOptions(Workload workload, ServerInfo sourceServerInfo, ServerInfo targetServerInfo, IVimHost client, String sourceId);

	public String workloadTypeSupported();

	public IJob createAndInitialize(JobInfo source);

}
