/*
 * Keeps the live jobs in a concurrent map keyed by job id and returns them as IJob objects or as a
 * JobInfo array. At startup postConstruct reads every Job*.xml record in the state directory
 * through the persistence builder. It rebuilds each job with the job factory and caches it in
 * PUBLISH mode. Caching and removal notify each observer that supports the job's type with CACHED
 * or UNCACHED, and only when the map actually changes.
 */
package com.selretec.job;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selretec.annotations.State;
import com.selretec.common.managementserviceapi.LvraJobsDataAccess;
import com.selretec.common.utils.persistence.JobInfoRoot;
import com.selretec.common.utils.persistence.PersistenceBuilder;
import com.selretec.common.utils.persistence.PersistenceSource;
import com.selretec.job.domain.JobLifecycleObserver;
import com.selretec.uvra.domain.UvraDaoImpl;
import com.selretec.uvra.job.JobFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfJobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;

public class JobCacheImpl implements LvraJobsDataAccess,JobCache {
	/**
	 * Directory scanned for persisted job files; readAllJobs creates it if it is absent.
	 */
	private final File baseDir;
	private final PersistenceBuilder persistenceBuilder;
	private final JobFactory jobFactory;
	/**
	 * Keyed by the guid passed to cacheJob. postConstruct passes job.getId(), and
	 * removeJobFromCache and getJob also rely on that id.
	 */
	private final ConcurrentHashMap< String, IJob> jobMap = new ConcurrentHashMap<String, IJob>();

	private final Set<JobLifecycleObserver> observers;

	@Inject
	JobCacheImpl(@State File baseDir, PersistenceBuilder persistenceBuilder, JobFactory jobFactory, Set<JobLifecycleObserver> observers ) {
		this.baseDir = baseDir;
		this.persistenceBuilder = persistenceBuilder;
		this.jobFactory = jobFactory;						
		this.observers=observers;
	}

	/* (non-Javadoc)
	 * @see com.selretec.job.JobCache#postConstruct()
	 */
	@PostConstruct
	@Override
	public void postConstruct() throws Exception {
		List<JobInfoRoot> allJobList = readAllJobs();
		// A record whose type is neither "UVRA" nor accepted by isCompatible is not cached. An
		// exception while rebuilding one ends startup before the records after it.
		for (JobInfoRoot jobInfo : allJobList) {
			// A job of type "UVRA" is rebuilt as "Lvra", other jobs by their workload type.
			if(jobInfo.getJobInfo().getJobType().equals("UVRA")){
				IJob job = jobFactory.createAndInitialize("Lvra", jobInfo.getJobInfo());
				cacheJob(job.getId(), job, UvraDaoImpl.CreationMode.PUBLISH);
			}
			else if(jobFactory.isCompatible(jobInfo.getJobInfo().getOptions().getWorkload().getWorkloadTypeName())){
				IJob job = jobFactory.createAndInitialize(jobInfo.getJobInfo().getOptions().getWorkload().getWorkloadTypeName(), jobInfo.getJobInfo());
				cacheJob(job.getId(), job,  UvraDaoImpl.CreationMode.PUBLISH);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.selretec.job.JobCache#notifyObservers(com.selretec.job.domain.JobLifecycleObserver.JobLifecycleEvent, com.selretec.job.IJob)
	 */
	@Override
	public void notifyObservers(JobLifecycleObserver.JobLifecycleEvent event,IJob job) {
		for (JobLifecycleObserver observer : observers) {
			if (observer.isSupportedJobType(job)) {
				observer.update(event,job);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.selretec.job.JobCache#removeJobFromCache(com.selretec.job.IJob)
	 */
	@Override
	public void removeJobFromCache(IJob job) {
		// Removing a job that is not cached does nothing and sends no UNCACHED event.
		if(null!= jobMap.remove(job.getId()))
			notifyObservers(JobLifecycleObserver.JobLifecycleEvent.UNCACHED, job);
	}

	/* (non-Javadoc)
	 * @see com.selretec.job.JobCache#cacheJob(java.lang.String, com.selretec.job.IJob, com.selretec.uvra.domain.UvraDaoImpl.CreationMode)
	 */
	@Override
	public void cacheJob(String jobGuid, IJob job, UvraDaoImpl.CreationMode creationMode) {
		
		// Only PUBLISH mode adds to the cache. An id that is already present keeps its first job
		// and gets no second CACHED event. Observers are told before the put, so during CACHED the
		// job is not yet in the map.
		if(jobMap.containsKey(jobGuid) == false && UvraDaoImpl.CreationMode.PUBLISH == creationMode){
			notifyObservers(JobLifecycleObserver.JobLifecycleEvent.CACHED, job);
			jobMap.put(jobGuid, job);			
		}
	}

	/* (non-Javadoc)
	 * @see com.selretec.job.JobCache#getJobFromCache(java.lang.String)
	 */
	@Override
	public IJob getJobFromCache(String jobGuid) throws Exception{
		return jobMap.get(jobGuid);
	}

	/* (non-Javadoc)
	 * @see com.selretec.job.JobCache#readAllJobs()
	 */
	@Override
	public List<JobInfoRoot> readAllJobs() throws Exception {
		// Creating the directory first lets a fresh install list an empty directory instead of a
		// missing one, for which File.list() returns null.
		baseDir.mkdirs();
		List<JobInfoRoot> jobInfoLists = Lists.newArrayList();
		String[] candidates = baseDir.list();
		Predicate<String> isJobFileName = new Predicate<String>() {
			@Override
			public boolean apply(String fileName) {
				// Case-sensitive match on the bare name: "Job42.xml" passes, while "job42.xml" and
				// "Job42.xml.bak" do not.
				return fileName.startsWith("Job") && fileName.endsWith(".xml");
			}
		};
		Iterable<String> jobFiles = Iterables.filter(Arrays.asList(candidates), isJobFileName);
		for (String string : jobFiles) {
			// Only the file name, not a path joined with baseDir, is handed to readJob.
			jobInfoLists.add(readJob(string));
		}
		return jobInfoLists;
	}

	/* (non-Javadoc)
	 * @see com.selretec.job.JobCache#readJob(java.lang.String)
	 */
	@Override
	public JobInfoRoot readJob(String filename) {
		PersistenceSource<JobInfoRoot> persistenceSource = persistenceBuilder.buildSource(filename);
		JobInfoRoot root = persistenceSource.load();
		return root;
	}

	/* (non-Javadoc)
	 * @see com.selretec.job.JobCache#getJobs()
	 */
	@Override
	public ArrayOfJobInfo getJobs(){
		// Works on a snapshot from getAllJobs. Lists.transform gives a lazy view, which addAll
		// copies into the result.
		List<IJob> jobs = getAllJobs();
		Function<IJob, JobInfo> convert = new Function<IJob, JobInfo>() {
			@Override
			public JobInfo apply(IJob job) {
				return job.getInfo().getJobInfo();
			}
		};
		ArrayOfJobInfo result = new ArrayOfJobInfo(); 
		Collection<JobInfo> jobInfoList = Lists.transform(jobs, convert); 
		result.getJobInfo().addAll(jobInfoList);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.selretec.job.JobCache#getAllJobs()
	 */
	@Override
	public List<IJob> getAllJobs(){
		// Returns a copy, so later cache changes do not show in the list the caller holds.
		return Lists.newArrayList(jobMap.values());
	}

	/* (non-Javadoc)
	 * @see com.selretec.job.JobCache#getJob(java.lang.String)
	 */
	@Override
	public IJob getJob(String jobId){
		// Scans the values comparing getId() instead of looking up the key; the two agree while
		// jobs are cached under their own ids. Returns null when no job matches.
		for (IJob job : jobMap.values()) {
			if (job.getId().equals(jobId)) {
				return job;
			}
		}
		return null;
	}
	
}
