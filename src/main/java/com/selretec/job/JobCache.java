/*
 * Declares a cache of live jobs keyed by id, filled at startup from persisted job records, whose
 * lifecycle observers are told when a job is cached or removed. It also reads persisted records
 * and lists the cached jobs.
 */
package com.selretec.job;

import com.selretec.common.utils.persistence.JobInfoRoot;
import com.selretec.job.domain.JobLifecycleObserver;
import com.selretec.uvra.domain.UvraDaoImpl;

import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfJobInfo;

public interface JobCache {

	public void postConstruct() throws Exception;

	public void notifyObservers(JobLifecycleObserver.JobLifecycleEvent event, IJob job);

	public void removeJobFromCache(IJob job);

	public void cacheJob(String jobGuid, IJob job, UvraDaoImpl.CreationMode creationMode);

	public IJob getJobFromCache(String jobGuid) throws Exception;

	public List<JobInfoRoot> readAllJobs() throws Exception;

	public JobInfoRoot readJob(String filename);

	public ArrayOfJobInfo getJobs();

	public List<IJob> getAllJobs();

	public IJob getJob(String jobId);

}
