/*
 * Defines the operations a replication job offers: identity, lifecycle commands (create, start,
 * pause, resume, stop, failover, reverse, move, restore, delete, edit, rename), persistence
 * through save, connection identifiers, state queries and log retrieval. JobActionHelper records
 * each command's progress as JobAction entries inside getJobInfo().getStatus(). JobCacheImpl keys
 * cached jobs by getId(). JobBase calls save() whenever its stored delete options change.
 */
package com.selretec.job;

import com.doubletake.common.contract.ArrayOfLogMessage;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.common.configuration.RuntimeTestConfiguration;
import com.selretec.common.utils.logreader.LogMessageCollector;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.PersistedInformation;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.DeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobQualificationResults;
import org.datacontract.schemas._2004._07.doubletake_jobs.RecommendedFailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization.JobState;

public interface IJob {
	/**
	 * JobCacheImpl.postConstruct uses this as the cache key, and JobCacheImpl.getJob matches it
	 * with equals, so a cached job must return a non-null id.
	 */
	String getId();
	/**
	 * JobActionHelper reads and changes the action list through this object's status, so
	 * getStatus() must not return null for jobs passed to it.
	 */
	JobInfo getJobInfo();
	Guid getIdAsGuid();

	void startJob() throws Exception;
	void resumeJob() throws Exception;
	void stopJob() throws Exception;
	void pauseJob() throws Exception;
	void failoverJob(FailoverOptions failoverOptions) throws Exception;
	void deleteJob(DeleteOptions deleteOptions) throws Exception;
	void createJob() throws Exception;
	void moveJob() throws Exception;
	void editJob(JobOptions jobOptions) throws Exception;
	void renameJob(String name);
	void reverseJob(JobCredentials jobCredentials) throws Exception;
	Log getJobLog();
	/**
	 * JobBase calls this right after each change to its persisted delete options.
	 */
	void save();

	/**
	 * JobCacheImpl.getJobs lists getInfo().getJobInfo() for every cached job, so this must be
	 * non-null for each of them.
	 */
	PersistedInformation getInfo();

	void setConnectionIdentifiers(ConnectionInfo source, String id);
	ConnectionIdentifiers getConnectionIdentifiersProbingIfNotValid();

	void updateValidCredentials(boolean b);

	void setCollector(LogMessageCollector logMessageCollector);

	String getCurrentState();

	List<ExtendedLowLevelState> getJobLevelExtendedlowLevelStates();
	List<ExtendedLowLevelState> getProductInfoLowLevelStates();

	JobActionHelper getJobActionHelper();

	void setPersistedJobState(JobState jobState);

	JobState getPersistedState();

	ConnectionIdentifiers getReverseConnectionIdentifiersProbingNotValid();

	boolean jobInNonRecoverableError();

	void setCutoverStatus(Integer cutoverId,Integer collectedCount);

	void restoreJob() throws Exception;

	JobQualificationResults prepareQualificationResults() throws Exception ;

	ArrayOfLogMessage getLogMessages(Integer jobtype,Integer offset, XMLGregorianCalendar date) throws Exception;

	boolean jobLicenseError();

	RecommendedFailoverOptions getRecommendedFailoverOptions();

	void updateTargetImage() throws Exception;

	void updateSourceUniqueId();
	RuntimeTestConfiguration getRuntimeTestConfiguration();
}
