/*
 * Represents one full-server protection job and turns user actions into state transitions. Start,
 * stop, pause, resume, failover, reverse, restore, edit, delete, move and image-update requests
 * each build a chain of state objects, where each state names its success and failure successors,
 * and hand the first one to the shared JobStateDriver. Most fault queries check the class of the
 * driver's overlay fault state. Forward and reverse connection identifiers are cached in atomic
 * references and re-read through the DAO when they are not valid. The log, DAO, state driver and
 * collector are set through setters after construction and must be set before the methods that use
 * them.
 */
package com.selretec.fullserver.job;

import com.doubletake.common.contract.ArrayOfLogMessage;
import com.doubletake.common.contract.managmentservice.IManagementService;
import com.doubletake.core.contract.systemstateoperations.CoreSystemState;
import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage;
import com.doubletake.jobs.contract.jobmanageroperations.IJobManager;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.common.configuration.RuntimeTestConfiguration;
import com.selretec.common.utils.logreader.LogMessageCollector;
import com.selretec.fullserver.domain.FullServerDaoImpl;
import com.selretec.fullserver.job.states.Created;
import com.selretec.fullserver.job.states.Deleting;
import com.selretec.fullserver.job.states.Editing;
import com.selretec.fullserver.job.states.FullServerFailingOver;
import com.selretec.fullserver.job.states.FullServerJobMoved;
import com.selretec.fullserver.job.states.FullServerPausing;
import com.selretec.fullserver.job.states.FullServerRestoreFailed;
import com.selretec.fullserver.job.states.FullServerRestoring;
import com.selretec.fullserver.job.states.FullServerResuming;
import com.selretec.fullserver.job.states.FullServerReversing;
import com.selretec.fullserver.job.states.FullServerStopping;
import com.selretec.fullserver.job.states.Moved;
import com.selretec.fullserver.job.states.Protecting;
import com.selretec.fullserver.job.states.RestoringBackupImage;
import com.selretec.fullserver.job.states.Starting;
import com.selretec.job.JobActionHelper;
import com.selretec.job.JobBase;
import com.selretec.job.states.DeletingFailed;
import com.selretec.job.states.FailedOver;
import com.selretec.job.states.FailingOverFailed;
import com.selretec.job.states.InsufficientCredentialsError;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.JobStateDriver;
import com.selretec.job.states.Nominal;
import com.selretec.job.states.ServerCommunicationError;
import com.selretec.job.states.ServerCommunicationWarning;
import com.selretec.job.states.SourceEngineCommunicationError;
import com.selretec.job.states.SourceInvalidLicenseError;
import com.selretec.job.states.StartingFailed;
import com.selretec.job.states.Stopped;
import com.selretec.job.states.StoppingFailed;
import com.selretec.job.states.TargetActivationCodeExpiredError;
import com.selretec.job.states.TargetEngineCommunicationError;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.JobQualificationResultsHelper;
import com.selretec.uvra.job.PersistedInformation;
import com.selretec.uvra.job.states.Stopping;

import fullserver.contract.jobs.doubletake.FullServerPersistedState;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfSnapshotEntry;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverDataAction;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionPersistedState;
import org.datacontract.schemas._2004._07.doubletake_jobs.DeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverMode;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverType;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobQualificationResults;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatistics;
import org.datacontract.schemas._2004._07.doubletake_jobs.RecommendedFailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization.JobState;

public class FullServerJob extends JobBase{
	private Log log;
	/**
	 * Holds the wrapper whose inner JobInfo the constructor replaces with a blank one; persisted
	 * state, options and the id are all read and written through it.
	 */
	private PersistedInformation jobInfo ;
	private FullServerDaoImpl dao;
	/**
	 * Defaults to NO_PUBLISH, so save() does nothing until setCreationMode switches to PUBLISH.
	 * This also makes the save() inside the constructor's setId call a no-op, even though no DAO
	 * has been set yet.
	 */
	private FullServerDaoImpl.CreationMode creationMode = FullServerDaoImpl.CreationMode.NO_PUBLISH;
	
	private String applianceUuid;
	private String jobLogName;
	/**
	 * When true, stateShouldGatherTelemetry returns true before checking the connection or the
	 * state.
	 */
	private boolean needsToBeReconstituted = false;
	/**
	 * Both cutover fields stay null until setCutoverStatus is called.
	 */
	private Integer ssmCutoverstage ;
	private Integer ssmPercentage ;
	/**
	 * Set to true by setJobInCorrectState when it recovers a job that was in FullServerRestoring.
	 */
	private boolean isRestoring;
	
	/**
	 * Builds the backup replication set name from the job type and id. For example, type T and id
	 * abc give "Backup_T_abc". getReverseConnectionIdentifiersProbingNotValid uses this name to
	 * find the reverse connection on the target.
	 */
	public String getBackupRepsetName(){
		return "Backup_"+getJobInfo().getJobType()+"_"+getId();
	}
	public Integer getSsmCutoverstage() {
		return ssmCutoverstage;
	}
	public Integer getSsmPercentage() {
		return ssmPercentage;
	}
	public boolean getNeedsToBeReconstituted(){	return needsToBeReconstituted;}
	public void setNeedsToBeReconstituted(boolean needsToBeReconstituted){     this.needsToBeReconstituted = needsToBeReconstituted;	}
	public String getJobLogName(){	return jobLogName;	}
	public void setJobLogName(String jobLogName){	this.jobLogName = jobLogName;	}
	public String getApplianceUuid(){return applianceUuid;}
	private LogMessageCollector collector;
	private JobStateDriver stateDriver;
	
	/**
	 * Each reference starts with an empty ConnectionIdentifiers, and the code here only ever sets
	 * new non-null instances. So get() returns an object, though it may not be valid. The atomic
	 * references let probes replace the cached value while other callers read it.
	 */
	private AtomicReference<ConnectionIdentifiers>  forwardConnectionIdentifiers 	= new AtomicReference<>(new ConnectionIdentifiers());
	private AtomicReference<ConnectionIdentifiers>  reverseConnectionIdentifiers 	= new AtomicReference<>(new ConnectionIdentifiers());
	/**
	 * Replaces the inner JobInfo of the given wrapper with a blank one and then assigns a fresh
	 * random UUID as the id. This order matters, because setId writes into the new JobInfo's
	 * wrapper.
	 */
	public FullServerJob(RuntimeTestConfiguration runtimeTestConfiguration, PersistedInformation jobInfo) {
		super(runtimeTestConfiguration);
		this.jobInfo = jobInfo;
		setJobInfo(FullServerDaoImpl.blankJobInfo());

		setId( UUID.randomUUID().toString() );
	}
	
	public void setApplianceUuid(String applianceUuid){
		this.applianceUuid = applianceUuid;
	}
	
	public JobStateDriver getStateDriver() {
		return stateDriver;
	}
	public String getId() {
		return getInfo().getId();
	}
	
	public JobInfo getJobInfo() {
		return jobInfo.getJobInfo();
	}
	
	public Guid getIdAsGuid(){
		Guid guid = new Guid();
		guid.setValue(getId());
		return guid;
	}
	
	/**
	 * Queues the chain Starting, then Protecting on success or StartingFailed on failure. The
	 * transition runs later on the driver, so returning from here does not mean the job has
	 * started.
	 */
	public void startJob() throws Exception {
		JobStateBase userActionStates = null;
		log.info("Start invoked on job " + getName());
		userActionStates = new Starting(this, new Protecting(this), new StartingFailed(this));	
		userActionStates.setIsUserAction(true);
		
		enqueueStateTransition(userActionStates);	
	}

	/**
	 * Queues FullServerJobMoved with no success or failure successor states. Any exception from
	 * queuing is rethrown unchecked.
	 */
	public void reverseJob(JobCredentials jobCredentials)
			throws Exception {
		JobStateBase successState = null;
		JobStateBase failState = null;
		JobStateBase userAction = new FullServerJobMoved(this, jobCredentials, successState, failState);		
		try {
			enqueueStateTransition(userAction);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 	
	}
	
	/**
	 * Queues FullServerStopping, which leads to Stopped on success or StoppingFailed on failure,
	 * and marks it as user-initiated.
	 */
	public void stopJob() throws Exception {
		JobStateBase stoppingState = null;
		
		stoppingState = new FullServerStopping(this, new Stopped(this), new StoppingFailed(this));
		stoppingState.setIsUserAction(true);
		
		enqueueStateTransition(stoppingState);
	}
	
	/**
	 * True when the overlay fault state is a target engine error or an error caused by the source.
	 */
	public boolean jobInNonRecoverableError() {
		// Because jobInErrorBecauseOfSource also counts a server communication warning, a warning
		// overlay alone makes this return true.
		return stateIsTargetEngineActivationCodeError() 
				|| stateIsTargetEngineCommunicationError()
				|| jobInErrorBecauseOfSource();
	}
	
	/**
	 * FullServerPausing gets Protecting as its only follow-on state, and no failure state is
	 * given.
	 */
	public void pauseJob() throws Exception{
		try {

			log.info("Pausing job.");
			JobStateBase pausingState = new FullServerPausing(this, new Protecting(this));
			pausingState.setIsUserAction(true);
			
			enqueueStateTransition(pausingState);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Queues FullServerFailingOver with the caller's options, leading to FailedOver or
	 * FailingOverFailed. If queuing throws after the state was built, the state is marked
	 * deletable before the exception is rethrown unchecked.
	 */
	public void failoverJob(FailoverOptions parameters) throws Exception {

		JobStateBase failingOverState = null;
		try {
			log.info("Failover invoked on job " + getId().toString());
			failingOverState = new FullServerFailingOver(this, new FailedOver(this), new FailingOverFailed(this), parameters);
			failingOverState.setIsUserAction(true);
			enqueueStateTransition(failingOverState);		
		} catch (Exception e) {
			failingOverState.canDelete();	//	So that the job can be deleted, even though it has failed during failover.
			throw new RuntimeException(e);
		}
	}

	public JobState getPersistedJobState() {
		return this.jobInfo.getJobInfo().getJobPersistedState().getUVRAPersistedState().getState();
	}
	
	/**
	 * Queues a Deleting state whose success successor is null and whose failure successor is
	 * DeletingFailed. When the job is currently FailedOver, it marks the delete as failed-over and
	 * sets deleteReplica to false on the caller's own DeleteOptions object, which changes it for
	 * the caller too.
	 */
	public void deleteJob(DeleteOptions deleteOptions) throws Exception {
		
		try
		{
			JobStateBase successState = null;
			JobStateBase failState = new DeletingFailed(this);
			Deleting deleting = new Deleting(this, successState, failState);
			if(currentStateIs(FailedOver.class)){
				deleting.setFailedOver(true);
				deleteOptions.setDeleteReplica(false);
			}
			deleting.setDeleteOptions(deleteOptions);
			enqueueStateTransition(deleting);
		}
		catch (Exception e){
			throw new RuntimeException(e);
		}
	}
	
    /**
     * Whether the current state is the given state class or one of its subclasses.
     */
	public boolean currentStateIs(Class<? extends JobStateBase> classObj) {
		// Because this uses isAssignableFrom, a subclass of the requested state also matches.
		// Callers that test several classes in a row must therefore put the more specific classes
		// first.
		return classObj.isAssignableFrom(getStateDriver().getStateClass());
	}
	
	public boolean canTransitionToStopPossibe() {
		return getStateDriver().isTransitionPossibleToStoppedState();
	}

	 /**
     * Create a job and move it to the created state
     */
	public void createJob() throws Exception {	
		JobStateBase createdState = new Created(this);
		try {
			enqueueStateTransition(createdState);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads the statistics stored on the inner JobInfo; it does not query any engine.
	 */
	public JobStatistics getStatistics(){
		return getInfo().getJobInfo().getStatistics();
	}
	
	
	/**
	 * Editing returns to a fresh instance of the current state if that state is Protecting,
	 * Stopped or Created. For any other current state, the success successor is null. No failure
	 * successor is given.
	 */
	public void editJob(JobOptions newJobOptions) throws Exception{
  		JobStateBase successState = null;
		if(currentStateIs(Protecting.class)){
			successState = new Protecting(this);
		}
		else if(currentStateIs(Stopped.class)){
			successState = new Stopped(this);
		}
		else if(currentStateIs(Created.class)){
			successState = new Created(this);
		}
		
		JobStateBase failState = null;
		JobStateBase editingState = new Editing(this, newJobOptions, successState, failState);
		editingState.setIsUserAction(true);
		enqueueStateTransition(editingState);
	}

	public void renameJob(String newJobName) {
		
	}
	
	public Log getJobLog(){ return log; }
	/**
	 * Writes through the DAO only in PUBLISH mode. All the address setters and
	 * setConnectionIdentifiers call this, so in NO_PUBLISH mode their changes stay in memory only.
	 */
	public void save() {
		if (FullServerDaoImpl.CreationMode.PUBLISH == creationMode) {
			getDao().persistJob(this);
		}
	}
	
	public PersistedInformation getInfo(){ return jobInfo; }
	
	
	/**
	 * A machine value of exactly "Source" updates the forward identifiers. Any other value updates
	 * the reverse identifiers and mirrors the connection's guid and engine connection id into the
	 * persisted backup connection state, creating that state if it is absent. A null
	 * connectionInfo clears both ids instead. A null machine throws a NullPointerException on
	 * equals.
	 */
	public void setConnectionIdentifiers(ConnectionInfo connectionInfo, String machine) {
			ConnectionIdentifiers newCI = new ConnectionIdentifiers(connectionInfo);
			if(machine.equals("Source")){
				forwardConnectionIdentifiers.set(newCI);
			}else{
				reverseConnectionIdentifiers.set(newCI);
				if(connectionInfo != null){
					FullServerPersistedState fullServerPersistedState = getJobInfo().getJobPersistedState().getFullServerPersistedState();
					if(fullServerPersistedState.getBackupConnectionPersistedState() == null)
						fullServerPersistedState.setBackupConnectionPersistedState(new CoreConnectionPersistedState());
					fullServerPersistedState.getBackupConnectionPersistedState().setId(connectionInfo.getGuid());
					fullServerPersistedState.getBackupConnectionPersistedState().setEngineConnectionId(connectionInfo.getConfiguration().getConnectionId());
					save();
				}else{
					FullServerPersistedState fullServerPersistedState = getJobInfo().getJobPersistedState().getFullServerPersistedState();
					if(fullServerPersistedState.getBackupConnectionPersistedState() != null){
						fullServerPersistedState.getBackupConnectionPersistedState().setId(null);
						fullServerPersistedState.getBackupConnectionPersistedState().setEngineConnectionId(null);
					}
					save();
				}
			}
	}

	/**
	 * Returns the cached forward identifiers if they hold a valid id and guid. Otherwise it probes
	 * the source once, and the probe swallows any failure. It then returns whatever is cached
	 * afterwards, which may still be the invalid value.
	 */
	public ConnectionIdentifiers getConnectionIdentifiersProbingIfNotValid() {
		ConnectionIdentifiers currentCI = forwardConnectionIdentifiers.get();
		if (currentCI.hasValidConnectionIdAndGuid())
			return currentCI;
		// The conn info is probably legitimately null if the connection isn't set up.
		updateConnectionIdentifiersIfSourceIsAvailable();	
		return forwardConnectionIdentifiers.get();
	}

	/**
	 * Works like the forward version, but probes the target's reverse connections for a connection
	 * named with getBackupRepsetName().
	 */
	public ConnectionIdentifiers getReverseConnectionIdentifiersProbingNotValid() {
		ConnectionIdentifiers currentCI = reverseConnectionIdentifiers.get();
		if (currentCI.hasValidConnectionIdAndGuid())
			return currentCI;
		// The conn info is probably legitimately null if the connection isn't set up.
		updateConnectionIdentifiersonTarget(getBackupRepsetName());//Parameter reverse repset name
		return reverseConnectionIdentifiers.get();
	}
	
	public void updateValidCredentials(boolean areCredentialsValid){}
	public void setCreationMode(FullServerDaoImpl.CreationMode creationMode) { this.creationMode = creationMode; }
	public void setDao(FullServerDaoImpl dao) { this.dao = dao; }
	
	public String getName() { return getInfo().getOptions().getName(); }
	
	public void setStateDriver(JobStateDriver stateDriver) { this.stateDriver = stateDriver; }
	public void setJobInfo(JobInfo jobInfo) { getInfo().setJobInfo(jobInfo); }
	/**
	 * The id is wrapped in a Guid before it is stored on the persisted information, and save() is
	 * called after it.
	 */
	private void setId(String id) 	{
		Guid guid = new Guid();
		guid.setValue(id);
		getInfo().setId(guid);
		save();	
	}
	
	public void setSourceAddress(final String address) { getInfo().setSourceNetworkId(address); save(); }
	public void setApplianceAddress(String address) { getInfo().setTargetNetworkId(address); save(); }
	/**
	 * Replaces the first entry of the other-server network id list. The list must already hold at
	 * least one element, or List.set throws IndexOutOfBoundsException.
	 */
	public void setVimAddress(String address) { getInfo().getOtherServerNetworkIds().getString().set(0, address); save(); }
	public FullServerDaoImpl.CreationMode getCreationMode() { return creationMode; }
	public FullServerDaoImpl getDao() { return dao; }
	
	public void setLog(Log log) { this.log = log; }
	/**
	 * Returns true if reconstitution is pending. Otherwise it needs both a valid forward
	 * connection guid and a state that allows telemetry. That state check holds when Protecting
	 * can be assigned to the current state class and the driver reports no error. A null state
	 * class makes the state check fail, so the result is false.
	 */
	public boolean stateShouldGatherTelemetry() {
		// first override
		if (needsToBeReconstituted) {
			return true;
		}
		// check the outer conditional failure possibilities before the inner ones
		boolean connectionAllows =  forwardConnectionIdentifiers.get().hasValidConnectionGuid();
		Class<? extends JobStateBase> stateClass = getStateDriver().getStateClass();
		boolean isProtecting = false;
		boolean isError = false;
		if ( null != stateClass) {
			isProtecting = stateClass.isAssignableFrom(Protecting.class );
			isError = getStateDriver().isInError();
		}
		boolean stateAllows = isProtecting && ! isError;
		return connectionAllows && stateAllows;
	}

	/**
	 * Tests the overlay fault state's class, so a subclass of InsufficientCredentialsError also
	 * counts. The overlay fault state must not be null.
	 */
	public boolean isInsufficientCredentialsError() {
		return InsufficientCredentialsError.class.isAssignableFrom(getStateDriver()
				.getOverlayFaultState().getClass());
	}
 
	/**
	 * Asks the source management service to validate activation with null parameters. Any
	 * exception, including one from a missing DAO or an unreachable source, is reported as an
	 * invalid license.
	 */
	public boolean isSourceLicenseValid(){
		try {

			return getSourceManagementService().validateActivationParameters(null, null).isIsValid();

		} catch (Exception e) {
			return false;
		}
	}

	public void setCollector(LogMessageCollector collector) { this.collector = collector; }
	
	/**
	 * Returns the simple class name of the state the driver's current runner is executing, for
	 * example "Protecting".
	 */
	public String getCurrentState() { return getStateDriver().getCurrentRunner().getState().getSimpleName(); }

	public List<ExtendedLowLevelState> getJobLevelExtendedlowLevelStates() {
		return getStateDriver().getJobLevelExtendedlowLevelStates().getExtendedLowLevelState();	}
	public List<ExtendedLowLevelState> getProductInfoLowLevelStates() { return getStateDriver().getProductInfoLowLevelStates(); }
	public JobActionHelper getJobActionHelper() { return getStateDriver().getJobActionHelper(); }
	/**
	 * Queues FullServerResuming, which leads to Protecting on success and has no failure
	 * successor.
	 */
	public void resumeJob()  throws Exception {		
		log.info("Resume job.");
		JobStateBase resumingSuccessState = new Protecting(this);
		JobStateBase resumingFailState = null;
		JobStateBase resumingState= new FullServerResuming(this, resumingSuccessState, resumingFailState);
		resumingState.setIsUserAction(true);
		enqueueStateTransition(resumingState);
	}
	
	public void setPersistedJobState(JobState jobState) {
		jobInfo.getJobInfo().getJobPersistedState().getUVRAPersistedState().setState(jobState); 
	}
	public JobState getPersistedState() {		
		return getInfo().getJobInfo().getJobPersistedState().getUVRAPersistedState().getState();
	}
	
	/**
	 * Deliberately hiding exceptions here, so this can be called willy nilly
	 */
	public boolean updateConnectionIdentifiersIfSourceIsAvailable(){
		boolean result = false;
		try {
			ConnectionIdentifiers ci = probeSourceForConnectionIdentifiers();
			if(ci.hasBeenSet()){
				forwardConnectionIdentifiers.set(ci);
				result = true;
			}
		} catch (Exception e) {
		}
		return result ;
	}
	
	/**
	 * Works like the source version, but stores into the reverse reference and matches on the
	 * replication set name passed in.
	 */
	public boolean updateConnectionIdentifiersonTarget(String reverRepsetName){
		boolean result = false;
		try {
			ConnectionIdentifiers ci = probeTargetForConnectionIdentifiers(reverRepsetName);
			if(ci.hasBeenSet()){
				reverseConnectionIdentifiers.set(ci);
				result = true;
			}
		} catch (Exception e) {
		}
		return result ;
	}
	
	/**
	 * Wraps the collector's messages after the given timestamp, filtered by hash and limited by
	 * chunk size, in a fresh ArrayOfLogMessage. setCollector must have been called before this.
	 */
	public ArrayOfLogMessage getLogMessages(Integer chunkSize, Integer hash, XMLGregorianCalendar lastTimestamp) throws Exception 	{
		ArrayOfLogMessage result = new ArrayOfLogMessage();
		result.getLogMessage().addAll(collector.messagesAfter(lastTimestamp, hash, chunkSize));
		return result;
		
	}	

	/**
	 * Finds the first source connection whose replication set name equals this job's replication
	 * set name. Iterables.find returns null when nothing matches, so the resulting identifiers
	 * report that they have not been set. A connection with a null replication set makes the
	 * predicate throw.
	 */
	protected ConnectionIdentifiers probeSourceForConnectionIdentifiers() throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage{
		Predicate<ConnectionInfo> matchesName = new Predicate<ConnectionInfo>() {
			public boolean apply(ConnectionInfo connInfo) {
				return connInfo.getConfiguration().getReplicationSet().equals( getInfo().getRepsetName());
			}
		};
		List<ConnectionInfo> connInfos = dao.getConnectionInfos( getId(), getInfo().getSourceAddress());
		ConnectionInfo foundConnection = Iterables.find(connInfos,matchesName,null);
		return  new ConnectionIdentifiers(foundConnection);
	}
	
	/**
	 * The parameter is final because the anonymous predicate captures it. Only the name is
	 * matched; the list comes from the DAO's reverse connection infos with no job id or address.
	 */
	protected ConnectionIdentifiers probeTargetForConnectionIdentifiers(final String reverRepsetName) throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage{
		Predicate<ConnectionInfo> matchesName = new Predicate<ConnectionInfo>() {
			public boolean apply(ConnectionInfo connInfo) {
				return connInfo.getConfiguration().getReplicationSet().equals(reverRepsetName);
			}
		};
		List<ConnectionInfo> connInfos = dao.getReverseConnectionInfos();
		ConnectionInfo foundConnection = Iterables.find(connInfos,matchesName,null);
		return  new ConnectionIdentifiers(foundConnection);
	}

	/**
	 * Copies the source product's unique id into the JobInfo. If the source cannot be reached, the
	 * exception is swallowed and the previous value is kept.
	 */
	public void updateSourceUniqueId(){
		try {
			ProductInfo productInfo = getDao().getSourceManagementService(getId(), getSourceAddress()).getProductInfo();
			getJobInfo().setSourceUniqueId(productInfo.getUniqueId());
		} catch (Exception e) {
		}
		
	}
	
	public IManagementService getSourceManagementService(){
		return dao.getSourceManagementService( getId(), getSourceAddress());
	}
	
	/**
	 * Uses the reserved source address from the system-state options instead of the normal source
	 * address. This is the address the source can be reached on after the job is reversed.
	 */
	public IManagementService getSourceManagementServiceUsingReverseAddress(){
		return dao.getSourceManagementService( getId(), getSourceReservedAddress());
	}
	
	public IJobManager getSourceJobManagementServiceOnReservedIP(){
		return dao.getSourceJobManagementService( getId(), getSourceReservedAddress());
	}
	public IJobManager getSourceJobManagementService(){
		return dao.getSourceJobManagementService( getId(), getSourceAddress());
	}
	
	public CoreEngine getSourceCoreEngine(){
		return dao.getSourceCoreEngine(getId(), getSourceAddress());
	}
	public CoreSystemState getSourceCoreSystemState(){
		return dao.getSourceSystemState(getId(), getSourceAddress());
	}

	public String getMountsRoot() {
		return getDao().getSSMModule().getSystemStateOptions(log).getStagingFolder();
	}

	public String getSourceAddress() {
		return getInfo().getSourceAddress();
	}
	
	public String getSourceReservedAddress() {
		return getInfo().getOptions().getSystemStateOptions().getSourceReservedAddress();
	}

	public String getApplianceAddress() {
		return getInfo().getApplianceAddress();
		
	}
	
	/**
	 * Every action method goes through this. setStateDriver must have been called first, and the
	 * returned Future completes when the driver has processed the transition.
	 */
	public Future<?> enqueueStateTransition(JobStateBase state) throws Exception {
		return stateDriver.enqueueStateTransition(state);
	}
	
	public void delete() {
		
		dao.deleteJob(this);

	}

	/**
	 * Replaces the driver's overlay fault state, which every stateIs* and error query below
	 * inspects.
	 */
	public void setOverlayErrorState(JobStateBase overlayState) {
		getStateDriver().setOverlayFaultState(overlayState);
	}
	@Override
	public void setCutoverStatus(Integer ssmStage, Integer ssmPercentageComplete) {
		this.ssmCutoverstage = ssmStage ;
		this.ssmPercentage = ssmPercentageComplete; 
	}
	
	
	/**
	 * Picks a recovery chain from the current state. The first matching branch wins because
	 * currentStateIs also matches subclasses. Stopping resumes stopping. Stopped, FailedOver and
	 * Created clear the overlay to Nominal and re-enter the same state. A job caught mid-restore
	 * is flagged as restoring, stopped, and then restarted through Starting into Protecting. An
	 * interrupted failover is treated as FailedOver. Either failed state is re-entered unchanged.
	 * Any other state is sent to Stopped and then restarted.
	 */
	public void setJobInCorrectState() {
		getJobLog().info("State of job before correcting : "+getCurrentState());
		getJobLog().info("Job "+getId() +" will return to a nominal state.");
		JobStateBase stateTransitions;
		if(currentStateIs(Stopping.class)){
			getJobLog().info("Correcting the state of job. Continue deleting the connection as before");
			stateTransitions = new FullServerStopping(this,new Stopped(this),new StoppingFailed(this));
		}else if(currentStateIs(Stopped.class)){
			getJobLog().info("Correcting the state of job. Job was previously Stopped State");
			setOverlayErrorState(new Nominal(this));
			stateTransitions = new Stopped(this);
		}else if(currentStateIs(FailedOver.class)){
			getJobLog().info("Correcting the state of job. Job was previously in FailedOver state");
			setOverlayErrorState(new Nominal(this));
			stateTransitions = new FailedOver(this);				
		}
		else if(currentStateIs(Created.class)){
			getJobLog().info("Correcting the state of job. Job was previously in Created state");
			setOverlayErrorState(new Nominal(this));
			stateTransitions = new Created(this);				
		}
		else if(currentStateIs(FullServerRestoring.class)){
			setRestoring(true);
			JobStateBase stoppedState = new Stopped(this, 
					new Starting(this, new Protecting(this), new StartingFailed(this)));
			JobStateBase stoppingFailedState = new StoppingFailed(this);
			stateTransitions = new FullServerStopping(this,stoppedState,stoppingFailedState);
		}else if(currentStateIs(FullServerFailingOver.class)){
			setOverlayErrorState(new Nominal(this));
			stateTransitions = new FailedOver(this);
		}else if(currentStateIs(FailingOverFailed.class)){
			stateTransitions = new FailingOverFailed(this);
		}else if(currentStateIs(FullServerRestoreFailed.class)){
			stateTransitions = new FullServerRestoreFailed(this);
		}else {
			getJobLog().info("Correcting the state of job without touching the connection. Job making sure that everything is correctly placed before continuing.");
			stateTransitions = 
					new Stopped(this, new Starting(this, new Protecting(this), new StartingFailed(this)));
		}
		try {
			enqueueStateTransition(stateTransitions);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public String getSourceServerName() {
		return getInfo().getSourceAddress();
	}
	
	/**
	 * The check is written as overlayClass.isAssignableFrom(Nominal.class). It is therefore true
	 * when the overlay's class is Nominal or a superclass of Nominal.
	 */
	public boolean stateIsNominal() {
		return (getStateDriver().getOverlayFaultState().getClass().isAssignableFrom(
				Nominal.class));
	}
	
	/**
	 * Can the Nominal state be written to this state
	 */
	public boolean canOverlayStateBeWrittenForSource(){
		// Allows the write when the overlay is Nominal, a source license error or a target
		// activation-code error, so it does not overwrite communication faults.
		return stateIsNominal() || isSourceLicenseError() || stateIsTargetEngineActivationCodeError();
	}
		
	/**
	 * Accepts the same three overlay kinds as the source variant, only checked in a different
	 * order.
	 */
	public boolean canOverlayStateBeWrittenForTarget(){
		return stateIsNominal() || stateIsTargetEngineActivationCodeError() || isSourceLicenseError();
	}
	
	public boolean stateIsWarning() {
		return ServerCommunicationWarning.class.isAssignableFrom(getStateDriver()
				.getOverlayFaultState().getClass());
	}
	
	/**
	 * The cast comes after stateIsWarning has confirmed the type, so it cannot throw
	 * ClassCastException. A non-warning overlay counts as not expired.
	 */
	public boolean warningStateExpired() {
		if (stateIsWarning()) {
			ServerCommunicationWarning warn = (ServerCommunicationWarning)getStateDriver().getOverlayFaultState(); 
			return warn.warningExpired();
		}
		return false;
	}

	public boolean stateIsServerConnWarning() {
		return ServerCommunicationWarning.class
				.isAssignableFrom(getStateDriver().getOverlayFaultState()
						.getClass());
	}

	public boolean stateIsServerConnError() {
		return ServerCommunicationError.class.isAssignableFrom(getStateDriver()
				.getOverlayFaultState().getClass());
	}

	public boolean stateIsSourceEngineCommunicationError() {
		return SourceEngineCommunicationError.class.isAssignableFrom(getStateDriver()
				.getOverlayFaultState().getClass());
	}
	
	
	/**
	 * True for a server communication error or warning, a source license error, or a source engine
	 * communication error.
	 */
	public boolean jobInErrorBecauseOfSource() {
		return stateIsServerConnError() || stateIsServerConnWarning()
				|| isSourceLicenseError() || stateIsSourceEngineCommunicationError();
	}
	
	public boolean jobInErrorBecauseOfTarget() {
		return stateIsTargetEngineCommunicationError()
				|| stateIsTargetEngineActivationCodeError();
	}

	/**
	 * @return the target engine is not available
	 */
	public boolean stateIsTargetEngineCommunicationError() {
		return TargetEngineCommunicationError.class
				.isAssignableFrom(getStateDriver().getOverlayFaultState()
						.getClass());
	}
	
	public boolean stateIsTargetEngineActivationCodeError() {
		return TargetActivationCodeExpiredError.class
				.isAssignableFrom(getStateDriver().getOverlayFaultState()
						.getClass());
	}

	public boolean isSourceLicenseError() {
	    return SourceInvalidLicenseError.class.isAssignableFrom(getStateDriver()
                .getOverlayFaultState()
                .getClass());
    }

	/**
	 * Target engine errors are not included here; only server communication errors, source license
	 * errors and warnings count.
	 */
	public boolean stateIsError() {
		return (		ServerCommunicationError.class
						.isAssignableFrom(getStateDriver().getOverlayFaultState()
						.getClass())
				|| 		SourceInvalidLicenseError.class
						.isAssignableFrom(getStateDriver().getOverlayFaultState()
						.getClass())
				||	stateIsWarning()
				);
	
	}
	@Override
	public void moveJob() throws Exception {
		JobStateBase createdState = new Moved(this);
		try {
			enqueueStateTransition(createdState);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	@Override
	public void restoreJob() throws Exception {
		
		JobStateBase nullState = null;
		log.info("Failover invoked on reverse job " + getId().toString());
		JobStateBase restoringState = new FullServerRestoring(this, nullState, new FullServerRestoreFailed(this));
		JobStateBase reversingState = new FullServerReversing(this,restoringState,nullState);
		reversingState.setIsUserAction(true);
		enqueueStateTransition(reversingState);
	}

	@Override
	public JobQualificationResults prepareQualificationResults() throws Exception{
		JobQualificationResultsHelper jobQualificationResultsHelper =  new JobQualificationResultsHelper(getSourceManagementService().getServerInfo(), 
				getDao().getLocalCoreEngine().getServerInfo());
		JobQualificationResults jobQualificationResults = jobQualificationResultsHelper.getJobQualificationResultsFS();
		return jobQualificationResults;
	}
	public boolean isRestoring() {
		return isRestoring;
	}
	public void setRestoring(boolean isRestoring) {
		this.isRestoring = isRestoring;
	}

	@Override
	public boolean jobLicenseError() {
		return stateIsTargetEngineActivationCodeError() || isSourceLicenseError();
	}
	@Override
	public void updateTargetImage() throws Exception{
		if ( getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection( ) ) {
			CoreConnectionPersistedState backupConnectionPersistedState = getJobInfo().getJobPersistedState().getFullServerPersistedState().getBackupConnectionPersistedState();
			// skip when the existing backup connection is already being updated
			if(null != backupConnectionPersistedState && null != backupConnectionPersistedState.getId()){
				TargetStates backupTargetState = getJobInfo().getJobPersistedState().getFullServerPersistedState().getBackupTargetState();
				if(backupTargetState != null){
					List<String> targetStatesForReverseConnection = backupTargetState.getValue();
					if(targetStatesForReverseConnection.contains("MirrorStopped") ||
					   targetStatesForReverseConnection.contains("OpDropped") || 
					   targetStatesForReverseConnection.contains("RestoreRequired") ||
					   targetStatesForReverseConnection.contains("SnapshotReverted") ||
					   targetStatesForReverseConnection.contains("Disconnected")){	
						getJobLog().info("Already updating. No action taken");
						return;
					}
				}
			}
			//delete and create backup connection again
			log.info("Updating the target image by recreating backup connection" + getName());
			JobStateBase nullState = null;
			JobStateBase restoringBackupImageState = new RestoringBackupImage(this, new Protecting(this), nullState);		
			restoringBackupImageState.setIsUserAction(true);
			enqueueStateTransition(restoringBackupImageState);
		}else{
			getJobLog().error("Cannot update the target image as there was no backup connection configuration");
		}
	}
	
	@Override
	public RecommendedFailoverOptions getRecommendedFailoverOptions() {
		RecommendedFailoverOptions recommendedFailoverOptions = new RecommendedFailoverOptions();
		recommendedFailoverOptions.setIsTestFailoverSupported(true);
		recommendedFailoverOptions.setWarningTextTestFailover(false);
		recommendedFailoverOptions.setSnapshots(new ArrayOfSnapshotEntry());
		//Check the health
		if(getStateDriver().getCurrentRunner().getState().getHealth().equals(Health.OK)){
			recommendedFailoverOptions.setWarnUserOfInconsistentProtectionData(false);
		}else{
			recommendedFailoverOptions.setWarnUserOfInconsistentProtectionData(true);
		}

		FailoverOptions failoverOptions = new FailoverOptions();
		failoverOptions.setFailoverDataAction(FailoverDataAction.FLUSH);
		failoverOptions.setFailoverMode(FailoverMode.LIVE);
		failoverOptions.setFailoverType(FailoverType.MANUAL);
		failoverOptions.setPerformTestFailover(false);
		recommendedFailoverOptions.setFailoverOptions(failoverOptions);
		return recommendedFailoverOptions;
	}
}
