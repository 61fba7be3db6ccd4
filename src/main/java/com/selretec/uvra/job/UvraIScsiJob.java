/*
 * Represents a replication job whose lifecycle is driven by a JobStateDriver. User actions such as
 * start, stop, pause, failover, edit and delete each build a state object with its success and
 * failure follow-up states, then hand it to enqueueStateTransition. Persistent job data lives in a
 * PersistedInformation object, and the setters that change it call save, which writes through the
 * DAO only when the creation mode is PUBLISH. Identifiers for the source connection are held in an
 * atomic reference and are probed again from the source's connection list when they lack a valid
 * id and GUID. Fault reporting reads the state driver's overlay fault state, which the predicate
 * methods test by class; the DAO and state driver are injected through setters and must be set
 * before any method that uses them.
 */
package com.selretec.uvra.job;

import com.doubletake.common.contract.ArrayOfLogMessage;
import com.doubletake.common.contract.managmentservice.IManagementService;
import com.doubletake.common.contract.managmentservice.IManagementServiceGetServerInfoAccessLevelRequiredFaultFaultFaultMessage;
import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.common.configuration.RuntimeTestConfiguration;
import com.selretec.common.proxy.ServiceGateway;
import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.DefaultCommandExecutorFactory;
import com.selretec.common.utils.Lvm;
import com.selretec.common.utils.LvmImpl;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.common.utils.logreader.LogMessageCollector;
import com.selretec.job.JobActionHelper;
import com.selretec.job.JobBase;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.states.DeletingFailed;
import com.selretec.job.states.FailedOver;
import com.selretec.job.states.FailingOverFailed;
import com.selretec.job.states.InsufficientCredentialsError;
import com.selretec.job.states.JobActionMessageId;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.JobStateDriver;
import com.selretec.job.states.Nominal;
import com.selretec.job.states.ProvisioningFailed;
import com.selretec.job.states.ServerCommunicationError;
import com.selretec.job.states.ServerCommunicationWarning;
import com.selretec.job.states.SourceInvalidLicenseError;
import com.selretec.job.states.StartingFailed;
import com.selretec.job.states.Stopped;
import com.selretec.job.states.StoppingFailed;
import com.selretec.job.states.TargetActivationCodeExpiredError;
import com.selretec.job.states.TargetEngineCommunicationError;
import com.selretec.linuxmanagement.engine.CoreEngineLocal;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.domain.UvraDaoImpl;
import com.selretec.uvra.job.states.Created;
import com.selretec.uvra.job.states.Deleting;
import com.selretec.uvra.job.states.Editing;
import com.selretec.uvra.job.states.FailingOver;
import com.selretec.uvra.job.states.Pausing;
import com.selretec.uvra.job.states.Protecting;
import com.selretec.uvra.job.states.Provisioning;
import com.selretec.uvra.job.states.Resuming;
import com.selretec.uvra.job.states.Starting;
import com.selretec.uvra.job.states.Stopping;
import com.selretec.vimwrapper.IVimHost;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_common.ArrayOfNameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.NameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.PropertyBag;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfSnapshotEntry;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStartParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverDataAction;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.ClusterOptions;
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
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;
import org.datacontract.schemas._2004._07.doubletake_jobs.RecommendedFailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization.JobState;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

/**
 * Class represents UVRA iSCSI Job
 *
 */
public class UvraIScsiJob extends JobBase {
	private Log log;
	private PersistedInformation jobInfo;
	private UvraDaoImpl dao;
	private JobStateDriver stateDriver;
	private String applianceUuid;
	/**
	 * Swapped as a whole object through the atomic reference, so a reader sees either the old or
	 * the new identifiers and never a half-updated pair. It starts as an empty instance, which
	 * reports neither a valid id nor a valid GUID.
	 */
	private AtomicReference<ConnectionIdentifiers> connectionIdentifiers = new AtomicReference<ConnectionIdentifiers>(new ConnectionIdentifiers());
	private String exceptionIfGeneratedString;
	/**
	 * Job-local low-level states that combineLowLevelStates appends to a reported status;
	 * appendExtendedLowLevelState writes to the state driver instead of this list.
	 */
	private ArrayOfExtendedLowLevelState lowLevelStates = new ArrayOfExtendedLowLevelState();
	/**
	 * Gates save: with the default NO_PUBLISH, every setter that calls save changes only the
	 * in-memory data.
	 */
	private UvraDaoImpl.CreationMode creationMode = UvraDaoImpl.CreationMode.NO_PUBLISH;
	/**
	 * While true, stateShouldGatherTelemetry returns true whatever the connection or state.
	 */
	private boolean needsToBeReconstituted = false;
	private LogMessageCollector collector;
	private final String mountPointsRoot = "/opt/dbtk/mnt/.job-";
	/**
	 * Passed to the Provisioning and Deleting states; failoverJob takes its LUN manager from the
	 * DAO instead.
	 */
	private final LunManager lunManager;
	

	public String getMountsRoot() {
		// Builds a per-job directory path by appending the job id, so two jobs never share a mount
		// root.
		return "/opt/dbtk/mnt/.job-" + getId();
	}

	public boolean getNeedsToBeReconstituted() {
		return needsToBeReconstituted;
	}

	public void setNeedsToBeReconstituted(boolean needsToBeReconstituted) {
		this.needsToBeReconstituted = needsToBeReconstituted;
	}

	public UvraIScsiJob(RuntimeTestConfiguration runtimeTestConfiguration, PersistedInformation jobInfo, LunManager lunManager) {
		// Order matters here: setJobInfo installs a blank JobInfo before setId writes the new
		// random id into it. Because creationMode is still NO_PUBLISH, the save inside setId
		// persists nothing and no DAO is needed yet.
		super(runtimeTestConfiguration);
		this.jobInfo = jobInfo;
		this.lunManager = lunManager;
		setJobInfo(UvraDaoImpl.blankJobInfo());
		setId(UUID.randomUUID().toString());
	}

	/**
	 * Sets a string representation of a generated exception.
	 * @param aExceptionString of a generated exception.
	 */
	public void setExceptionString(final String aExceptionString) {
		exceptionIfGeneratedString = aExceptionString;
	}

	/**
	 * Gets a string representation of a generated exception, if any.
	 * Otherwise empty or null.
	 * @return String representation of exception.
	 */
	public String getExceptionString() {
		return exceptionIfGeneratedString;
	}


	public void addDifferenceMirrorParameters() {
		getInfo().addDifferenceMirrorParameters();
	}


	/**
	 * Telemetry is always gathered while the job needs to be reconstituted.
	 * Otherwise two conditions need to be satisfied for telemetry to be gathered.
	 * 1. A valid connection GUID needs to be present.
	 * 2. The job should be in protecting state and not in error.
	 * 
	 */
	public boolean stateShouldGatherTelemetry() { 
		// Reconstitution overrides both the connection and state checks below.
		if(needsToBeReconstituted == true) {
			return true;
		}

		boolean connectionAllows = connectionIdentifiers.get().hasValidConnectionGuid();
		// With no current state class, isProtecting and isError stay false, so no telemetry is
		// gathered.
		Class<? extends JobStateBase> stateClass = getStateDriver().getStateClass();
		boolean isProtecting = false;
		boolean isError = false;
		if (null != stateClass) {
			// True when the current state class is Protecting or a supertype of it.
			isProtecting = stateClass.isAssignableFrom(Protecting.class);
			isError = getStateDriver().isInError();
		}
		boolean stateAllows = isProtecting && (false == isError);
		return (connectionAllows && stateAllows);
	}

	public Future<?> enqueueStateTransition(JobStateBase state) throws Exception {
		return stateDriver.enqueueStateTransition(state);
	}

	public void delete() {
		dao.deleteJob(this);
	}

	public String getApplianceAddress() {
		return getInfo().getApplianceAddress();
	}

	public String getApplianceUuid() {
		return applianceUuid;
	}

	public ClusterOptions getClusterOptions() {
		return getJobOptions().getClusterOptions();
	}

	@Override
	public void setConnectionIdentifiers(ConnectionInfo connectionInfo, String machine) {
		// Only the ConnectionInfo is used; the machine argument is ignored by this job type.
		ConnectionIdentifiers newCI = new ConnectionIdentifiers(connectionInfo);
		connectionIdentifiers.set(newCI);
	}

	void setConnectionIdentifiersForTest(ConnectionIdentifiers connectionIdentifiers) {
		this.connectionIdentifiers.set(connectionIdentifiers);
	}

	public void unsetConnectionIdentifiers() {
		connectionIdentifiers.set(new ConnectionIdentifiers());
	}

	@Override
	public ConnectionIdentifiers getConnectionIdentifiersProbingIfNotValid() {
		ConnectionIdentifiers currentCI = connectionIdentifiers.get();
		// Reuses the cached identifiers only when both id and GUID are valid; otherwise it probes
		// the source and returns whatever the reference holds afterwards. If the probe fails, that
		// is still the earlier, incomplete identifiers.
		if (currentCI.hasValidConnectionIdAndGuid())
		{
			return currentCI;
		}
		updateConnectionIdentifiersIfSourceIsAvailable();
		return connectionIdentifiers.get();
	}

	public boolean updateConnectionIdentifiersIfSourceIsAvailable() {
		boolean result = false;
		try {
			// Every exception from probing, including communication faults, is swallowed and
			// reported only as a false return. The stored identifiers are replaced only when the
			// probed ones have been set, so a failed probe never clears them.
			ConnectionIdentifiers ci = probeSourceForConnectionIdentifiers();
			if (ci.hasBeenSet()) {
				connectionIdentifiers.set(ci);
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	protected ConnectionIdentifiers probeSourceForConnectionIdentifiers() throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage {
		Predicate<ConnectionInfo> matchesName = new Predicate<ConnectionInfo>() {
			@Override
			public boolean apply(ConnectionInfo connInfo) {
				// A connection matches when its replication set name equals this job's repset name
				// exactly.
				return connInfo.getConfiguration().getReplicationSet().equals(getRepsetName());
			}
		};
		List<ConnectionInfo> connInfos = dao.getConnectionInfos(getId(), getSourceAddress());
		// The default argument makes find return null rather than throw when nothing matches. That
		// null goes to the ConnectionIdentifiers constructor, and the caller checks hasBeenSet on
		// the result.
		ConnectionInfo foundConnection = Iterables.find(connInfos, matchesName, null);
		return new ConnectionIdentifiers(foundConnection);
	}

	public List<ConnectionInfo> getAllTargetSourceConnections() throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage{
		Predicate<ConnectionInfo> matchesName = new Predicate<ConnectionInfo>() {
			@Override
			public boolean apply(ConnectionInfo connInfo) {
				// Note: Returns connections whose replication set name is prefixed by UVRA_ and whose target route matches the job's target address
				String targetAddress = getJobOptions().getCoreConnectionOptions().getTargetAddress();
				String connectionInfoTargetRouteAddress = connInfo.getConfiguration().getTargetRoute().split(":")[0];
				return ((connInfo.getConfiguration().getReplicationSet().startsWith("UVRA_")) && (targetAddress.equals(connectionInfoTargetRouteAddress)));
			}
		};
		List<ConnectionInfo> connInfos = dao.getConnectionInfos(getId(), getSourceAddress());
		// The filtered view is copied into a new list, so later changes to the DAO's list do not
		// affect the result.
		return Lists.newArrayList(Iterables.filter(connInfos, matchesName));
	}

	public ArrayList<ConnectionInfo> getConnectionsWithRestoreRequiredSet() throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage{
		// This function returns all connections to a source where isRestoreRequired flag is set
		Predicate<ConnectionInfo> matchesName = new Predicate<ConnectionInfo>() {
			@Override
			public boolean apply(ConnectionInfo connInfo) {
				return connInfo.getStatus().isIsRestoreRequired();
			}
		};
		// Builds on getAllTargetSourceConnections, so only UVRA_ connections to this job's target
		// are considered, and its connection fault propagates unchanged.
		ArrayList<ConnectionInfo> allTargetConnections = Lists.newArrayList(Iterables.filter(getAllTargetSourceConnections(), matchesName));
		return allTargetConnections;
	}

	public ConnectionStartParameters getConnectionStartParameters() {
		return getInfo().getConnectionStartParameters();
	}

	public UvraDaoImpl.CreationMode getCreationMode() {
		return creationMode;
	}

	public UvraDaoImpl getDao() {
		return dao;
	}

	@Override
	public String getId() {
		return getInfo().getId();
	}

	@Override
	public PersistedInformation getInfo() {
		return jobInfo;
	}

	@Override
	public JobInfo getJobInfo() {
		return jobInfo.getJobInfo();
	}

	public JobOptions getJobOptions() {
		return getInfo().getJobOptions();
	}

	public String getName() {
		return getInfo().getOptions().getName();
	}

	public ArrayOfPhysicalRule getPhysicalRules() {
		return getJobOptions().getWorkload().getPhysicalRules();
	}

	public String getRepsetName() {
		return getInfo().getRepsetName();
	}

	public ServiceGateway getServiceGateway() {
		return getDao().getServiceGateway();
	}

	public String getSourceAddress() {
		return getInfo().getSourceAddress();
	}
	
	public CoreEngine getSourceCoreEngine() {
		return dao.getSourceCoreEngine(getId(),getSourceAddress());
	}

	public CoreEngineLocal getLocalCoreEngine() {
		return dao.getLocalCoreEngine();
	}

	public IManagementService getSourceManagementService() {
		return dao.getSourceManagementService(getId(),getSourceAddress());
	}

	public ServerInfo getSourceServerInfo() {
		return getInfo().getSourceServerInfo();
	}

	public boolean isSourceLicenseValid() {
		try {
			// Any failure to reach or query the source management service is treated as an invalid
			// license.
			return getSourceManagementService().validateActivationParameters(null, null).isIsValid();
		} catch (Exception e) {
			return false;
		}
	}

	public void initializeSourceServerInfo() {
		try {
			setSourceServerInfo(getSourceManagementService().getServerInfo());
		} catch (IManagementServiceGetServerInfoAccessLevelRequiredFaultFaultFaultMessage e) {	
			// Note: Access level faults are ignored; the server info is left unchanged.
		}
	}

	public JobStateDriver getStateDriver() {
		return stateDriver;
	}

	public JobStatistics getStatistics() {
		return getInfo().getJobInfo().getStatistics();
	}

	public String getVimAddress() {
		// The VIM server address is the first entry of the other-server network ids; setVimAddress
		// writes the same slot.
		return getInfo().getOtherServerNetworkIds().getString().get(0);
	}

	public VimService getVimService() throws Exception {
		return dao.getVimProxyFactory().getVimService(getId());
	}

	public VimServiceGateway getVimServiceGateway() {
		return dao.getVimGateway();
	}

	@Override
	public void save() {
		// Persistence happens only in PUBLISH mode, so every setter below that calls save is a
		// no-op write until setCreationMode switches the mode.
		if (UvraDaoImpl.CreationMode.PUBLISH == creationMode) {
			getDao().persistJob(this);
		}
	}

	public void setApplianceAddress(String address) {
		getInfo().setTargetNetworkId(address);
		save();
	}

	public void setApplianceUuid(String applianceUuid) {
		this.applianceUuid = applianceUuid;
	}

	public void setCreationMode(UvraDaoImpl.CreationMode creationMode) {
		this.creationMode = creationMode;
	}

	public void setDao(UvraDaoImpl dao) {
		this.dao = dao;
	}

	public void setId(String id) {
		// Wraps the string id in a Guid before storing it; getIdAsGuid later rebuilds a fresh Guid
		// from the stored value on each call.
		Guid guid = new Guid();
		guid.setValue(id);
		getInfo().setId(guid);
		save();
	}

	public void setJobInfo(JobInfo jobInfo) {
		getInfo().setJobInfo(jobInfo);
	}

	public void setRepsetName(String repsetName) {
		getInfo().setRepsetName(repsetName);
		save();
	}

	public void setSourceAddress(String address) {
		getInfo().setSourceNetworkId(address);
		save();
	}

	public void setSourceServerInfo(ServerInfo serverInfo) {
		getInfo().setSourceServerInfo(serverInfo);
		save();
	}

	public void setStateDriver(JobStateDriver stateDriver) {
		this.stateDriver = stateDriver;
	}

	public void setVimAddress(String address) {
		// List.set replaces an existing element, so the network id list must already hold at least
		// one entry, or an IndexOutOfBoundsException is thrown.
		getInfo().getOtherServerNetworkIds().getString().set(0, address);
		save();
	}

	@Override
	public Guid getIdAsGuid() {
		Guid guid = new Guid();
		guid.setValue(getId());
		return guid;
	}

	public boolean currentStateIs(Class<? extends JobStateBase> classObj) {
		// True when the current state is classObj or a subclass of it.
		return classObj.isAssignableFrom(getStateDriver().getStateClass());
	}

	public boolean canTransitionToStopPossibe() {
		return getStateDriver().isTransitionPossibleToStoppedState();
	}


	public void setOverlayErrorState(JobStateBase overlayState) {
		getStateDriver().setOverlayFaultState(overlayState);
	}
	
	public boolean stateIsNominal(){
		// True when the overlay fault state's class is Nominal or a supertype of Nominal.
		return getStateDriver().getOverlayFaultState().getClass().isAssignableFrom(Nominal.class);
	}
	

	public boolean canOverlayStateBeWrittenForSource(){
		// Overlay states may be written only when the job is nominal or the current fault is a
		// license or activation-code error; any other fault blocks the write.
		return (stateIsNominal() || isSourceLicenseError() || stateIsTargetEngineActivationCodeError());
	}
	
	public boolean canOverlayStateBeWrittenForTarget(){
		// Uses the same three conditions as the source check, in a different order, so both
		// methods give the same answer.
		return (stateIsNominal() || stateIsTargetEngineActivationCodeError() || isSourceLicenseError());
	}
	
	public boolean stateIsWarning(){
		return ServerCommunicationWarning.class.isAssignableFrom(getStateDriver().getOverlayFaultState().getClass());
	}
	
	public boolean warningStateExpired(){
		// Only a ServerCommunicationWarning overlay carries an expiry, so the cast is guarded and
		// any other overlay reports false.
		if(stateIsWarning()){
			ServerCommunicationWarning warn = (ServerCommunicationWarning) getStateDriver().getOverlayFaultState();
			return warn.warningExpired();
			
		}
		return false;
	}

	public boolean stateIsServerConnWarning(){
		// Tests exactly the same class as stateIsWarning.
		return ServerCommunicationWarning.class.isAssignableFrom(getStateDriver().getOverlayFaultState().getClass());
	}
	
	public boolean stateIsServerConnError(){
		return ServerCommunicationError.class.isAssignableFrom(getStateDriver().getOverlayFaultState().getClass());
	}
	
	public boolean jobInErrorBecauseOfSource() {
		// Groups the overlay faults caused by the source: lost communication, either as an error
		// or as a warning, and an invalid source license.
		return stateIsServerConnError() || stateIsServerConnWarning() || isSourceLicenseError();
	}
	
	public boolean stateIsTargetEngineCommunicationError() {
		return TargetEngineCommunicationError.class.isAssignableFrom(getStateDriver().getOverlayFaultState().getClass());
	}
	
	public boolean stateIsTargetEngineActivationCodeError() {
		return TargetActivationCodeExpiredError.class.isAssignableFrom(getStateDriver().getOverlayFaultState().getClass());
	}

	public boolean stateIsError(){
		// Counts a communication warning as an error along with communication and source-license
		// errors; target faults and credential errors do not count here.
		return ServerCommunicationError.class.isAssignableFrom(getStateDriver().getOverlayFaultState().getClass())
			|| SourceInvalidLicenseError.class.isAssignableFrom(getStateDriver().getOverlayFaultState().getClass())
			|| stateIsWarning();
	}

	@Override
	public boolean jobInNonRecoverableError() {
		// Non-recoverable covers both target-engine faults plus every source-side fault from
		// jobInErrorBecauseOfSource.
		return stateIsTargetEngineActivationCodeError() || stateIsTargetEngineCommunicationError() || jobInErrorBecauseOfSource();
	}
	
	@Override
	public boolean jobLicenseError() {
		return stateIsTargetEngineActivationCodeError() || isSourceLicenseError();
	}

	public boolean isSourceLicenseError() {
		return SourceInvalidLicenseError.class.isAssignableFrom(getStateDriver().getOverlayFaultState().getClass()); 
	}

	public boolean isInsufficientCredentialsError() {
		return InsufficientCredentialsError.class.isAssignableFrom(getStateDriver().getOverlayFaultState().getClass()); 
	}

	public boolean isTargetEngineCommunicationError() {
		return TargetEngineCommunicationError.class.isAssignableFrom(getStateDriver().getOverlayFaultState().getClass()); 
	}
	
	@Override
	public ArrayOfLogMessage getLogMessages(Integer chunkSize, Integer hash, XMLGregorianCalendar lastTimestamp) throws Exception {
		ArrayOfLogMessage result = new ArrayOfLogMessage();
		// Delegates filtering by timestamp, hash and chunk size to the collector, which must have
		// been set through setCollector beforehand.
		result.getLogMessage().addAll(collector.messagesAfter(lastTimestamp, hash, chunkSize));
		return result;
	}
	public void setLog(Log log) {
		this.log = log;
	}
	public Log getLog() {  // Note: This function will hit LoggingManager if null is set
		if (log == null) {
			// Falls back to a class-level logger when none was injected; getJobLog returns the
			// field as set, without this fallback.
			return LoggingManager.getStaticLogger(UvraIScsiJob.class);
		}
		return log;
	}

	public JobState getPersistedJobState() {
		// Reads the same nested UVRA persisted state that getPersistedState returns.
		return jobInfo.getJobInfo().getJobPersistedState().getUVRAPersistedState().getState(); 
	}

	@Override
	public void setPersistedJobState(JobState jobState) {
		jobInfo.getJobInfo().getJobPersistedState().getUVRAPersistedState().setState(jobState); 
	}

	public void setNumericOption(String optionName, Long optionValue) {
		// Sends a single name/value pair to the source core engine. A failure surfaces unchecked
		// with the pair in the message, for example "Error setting option X to 5".
		PropertyBag options = new PropertyBag();
		ArrayOfNameValuePair nameValueArray = new ArrayOfNameValuePair();
		options.setNameValuePairs(nameValueArray);

		List<NameValuePair> optionList = options.getNameValuePairs().getNameValuePair();

		NameValuePair integerOption = new NameValuePair();
		integerOption.setName(optionName);
		integerOption.setValue(optionValue);
		optionList.add(integerOption);

		try {
			getSourceCoreEngine().setOptions(options);

		} catch (Exception e) {
			throw new RuntimeException("Error setting option " + optionName + " to " + optionValue, e);
		}
	}

	@Override
	public void updateSourceUniqueId() {
		try {
			ProductInfo productInfo = getSourceManagementService().getProductInfo();
			getJobInfo().setSourceUniqueId(productInfo.getUniqueId());
		} catch (Exception e) {
			// Failures are ignored; the unique id is left unchanged.
		}
	}

	public ArrayOfExtendedLowLevelState getExtendedLowLevelStates() {
		return lowLevelStates;
	}

	public void appendExtendedLowLevelState(ExtendedLowLevelState extendedLLState) {
		// Low-level states recorded through the state driver are kept apart from the
		// lowLevelStates field.
		stateDriver.appendExtendedLowLevelState(extendedLLState);
	}

	public void updateExtendedLowLevelStateHealth(String eLL, Health health) {
		stateDriver.updateExtendedLowLevelStateHealth(eLL, health);
	}

	public void combineLowLevelStates(JobStatus jobStatus) {
		// Mutates the given status in place by appending this job's local low-level states after
		// those it already holds.
		List<ExtendedLowLevelState> llStates = jobStatus.getExtendedLowLevelStates().getExtendedLowLevelState();
		llStates.addAll(lowLevelStates.getExtendedLowLevelState());
	}

	public boolean isProtecting() {
		Class<? extends JobStateBase> stateClass = getStateDriver().getStateClass();
		// A job with no current state class is never considered protecting.
		if (null != stateClass) {
			return Protecting.class.isAssignableFrom(stateClass);
		}else
		{
			return false;
		}
	}

	public LvmOptions getLvmOptions() {
		return getJobOptions().getVRAOptions().getLvmOptions();
	}

	public List<VolumeOptions> getVolumeOptions() {
		return getJobOptions().getVRAOptions().getVolumes().getVolumeOptions();
	}

	@Override
	public void setCollector(LogMessageCollector collector) {
		this.collector = collector;
	}

	@Override
	public void startJob() throws Exception {
		log.info("Start invoked on job "+ getName());
		// Starting leads to Protecting on success and to StartingFailed on failure.
		JobStateBase userActionStates = new Starting(this, new Protecting(this), new StartingFailed(this));
		if (currentStateIs(Created.class)) { // Provisioning precedes starting only for a newly created job
			// The Starting chain becomes Provisioning's success state, so a new job provisions its
			// LUNs and then starts.
			userActionStates = new Provisioning(this,  userActionStates, new ProvisioningFailed(this),lunManager );
		}
		// Only the outermost state of the chain is flagged as a user action.
		userActionStates.setIsUserAction(true);
		// The transition is queued and its Future is discarded, so the method returns before the
		// job has started.
		enqueueStateTransition(userActionStates);

	}

	@Override
	public void resumeJob() throws Exception {
		JobStateBase userActionStates = null;
		log.info("Resume job.");
		// Resuming has no failure state and leads back to Protecting on success.
		userActionStates = new Resuming(this, new Protecting(this));
		userActionStates.setIsUserAction(true);
		enqueueStateTransition(userActionStates);
	}

	@Override
	public void stopJob() throws Exception {
		// Stopping leads to Stopped on success and to StoppingFailed on failure; the returned
		// Future is not awaited.
		JobStateBase stoppingState = new Stopping(this, new Stopped(this), new StoppingFailed(this));
		stoppingState.setIsUserAction(true);
		enqueueStateTransition(stoppingState);
	}

	@Override
	public void pauseJob() throws Exception {
		try {
			log.info("Pausing job.");
			// Pausing leads back to Protecting on success; queueing failures surface as unchecked
			// exceptions.
			JobStateBase pausingState = new Pausing(this, new Protecting(this));
			pausingState.setIsUserAction(true);
			enqueueStateTransition(pausingState);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void failoverJob(FailoverOptions parameters) throws Exception {
		CommandExecutorFactory commandExecutorFactory = new DefaultCommandExecutorFactory();
		// Builds a local LVM helper that runs commands through the default executor factory and
		// logs to the job log; the FailingOver state receives it.
		Lvm lvm = new LvmImpl(commandExecutorFactory, getJobLog());
		JobStateBase failingOverState = null;
		try {
			log.info("Failover invoked on job " + getId().toString());
			JobStateBase onSuccessState = new FailedOver(this);
			// Here the FailedOver success state carries the user-action flag, not the FailingOver
			// state that is queued.
			onSuccessState.setIsUserAction(true);
			JobStateBase failToState = new FailingOverFailed(this);
			failingOverState = new FailingOver(this, onSuccessState,failToState,parameters, dao.getLunManager(), lvm);
			enqueueStateTransition(failingOverState);
		} catch (Exception e) {
			failingOverState.canDelete();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void deleteJob(DeleteOptions deleteOptions) throws Exception {
		if(deleteOptions.isDiscardTargetQueue() == false) {
		}
		try {
			// The VIM provider targets the first other-server network id, which is the VIM
			// address, together with the replica ESX host and this job's appliance UUID.
			VimServiceProvider vimServiceProvider = new VimServiceProvider(getId(),
					getInfo().getOtherServerNetworkIds().getString().get(0),
					getJobOptions().getVRAOptions().getReplicaESXHostName(),
					getDao().getVimGateway(),
					getApplianceUuid(),
					getDao().getVimProxyFactory());
			// Deleting is given no success state.
			JobStateBase successState = null;
			JobStateBase failState = new DeletingFailed(this);
			Deleting deleting = new Deleting(this, successState, failState, deleteOptions, lunManager, vimServiceProvider);
			if (currentStateIs(FailedOver.class)) {
				// The caller's deleteOptions object is modified in place before it is handed to
				// the Deleting state.
				deleting.setFailedOver(true);
				deleteOptions.setDeleteReplica(false); // Note: Keeping as false so to ensure, in case of failed over job, no operation of deleting replica is performed.
			}
			deleting.setDeleteOptions(deleteOptions);
			enqueueStateTransition(deleting);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void updateValidCredentials(boolean areCredentialsValid) {
		// Invalid credentials set an overlay fault, add a job-level low-level state with ERROR
		// health, and mark the update-credentials action as needed in the faulted state.
		if (areCredentialsValid == false) {
			setOverlayErrorState(new InsufficientCredentialsError(this));
			getLog().error("Insufficient Credentials. Please update credentials");
			ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
			
			extendedLowLevel.setHealth(Health.ERROR);
			extendedLowLevel.setMessageId(LowLevelStateMessageId.LowLevelStateInvalidCredentials.toString());
			extendedLowLevel.setMessageIdFormatParameters(null);
			getStateDriver().addJobLevelExtendedLowLevelState(extendedLowLevel);
			//Update userAction as JobActionUpdateCredentials in faulted state
			getStateDriver().getJobActionHelper().updateUserActionInFaultedState(this,  
					LowLevelStateMessageId.LowLevelStateInvalidCredentials.toString(), 
					JobActionMessageId.JobActionUpdateCredentials.toString());
		} else {
			// Valid credentials reset the overlay to Nominal whatever fault it held before, not
			// only a credentials error, then remove the credentials low-level state and mark the
			// action completed.
			setOverlayErrorState(new Nominal(this));
			getLog().info("Credentials accepted");
			getStateDriver().removeJobLevelExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateInvalidCredentials.toString());
			getStateDriver().getJobActionHelper().updateActionInCompletedState(this,  
					JobActionMessageId.JobActionUpdateCredentials.toString());
		}
	}
	
	@Override
	public void createJob() throws Exception {
		JobStateBase createdState = new Created(this);
		try {
			// Queueing failures are rethrown as unchecked exceptions.
			enqueueStateTransition(createdState);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Log getJobLog() {
		return log;
	}

	public List<VolumeGroup> getVolumeGroupList() {
		return getJobOptions().getVRAOptions().getLvmOptions().getVolumeGroup().getVolumeGroup();
	}

	@Override
	public void editJob(JobOptions newJobOptions) throws Exception {
		// The success state matches the current state for Protecting, Stopped and Created. For any
		// other state, and for the failure state, null is passed to Editing.
		JobStateBase successState = null;
		if (currentStateIs(Protecting.class)) {
			successState = new Protecting(this);
		} else if (currentStateIs(Stopped.class)) {
			successState = new Stopped(this);
		} else if (currentStateIs(Created.class)) {
			successState = new Created(this);
		}
		JobStateBase failState = null;
		JobStateBase editingState = new Editing(this, newJobOptions, successState, failState);
		editingState.setIsUserAction(true);
		enqueueStateTransition(editingState);
	}

	@Override
	public void renameJob(String newJobName) {
		// Only the log file is renamed through the DAO; the job name in the job options is left as
		// it is.
		dao.renameLogFile(this, newJobName);
		
	}

	@Override
	public String getCurrentState() {
		// Reports the simple class name of the current runner's state, for example "Protecting".
		return getStateDriver().getCurrentRunner().getState().getSimpleName();
	}

	@Override
    public List<ExtendedLowLevelState> getJobLevelExtendedlowLevelStates() {
        return getStateDriver().getJobLevelExtendedlowLevelStates().getExtendedLowLevelState();
	}

	@Override
    public List<ExtendedLowLevelState> getProductInfoLowLevelStates() {
        return getStateDriver().getProductInfoLowLevelStates();
	}

	@Override
	public JobActionHelper getJobActionHelper() {
		return getStateDriver().getJobActionHelper();
	}

	@Override
	public JobState getPersistedState() {
		return getInfo().getJobInfo().getJobPersistedState().getUVRAPersistedState().getState();
				
	}

	/**
	 * These operations do nothing for this job type.
	 */
	@Override
    public void reverseJob(JobCredentials jobCredentials) throws Exception {}
	
	@Override
    public void setCutoverStatus(Integer ssmStage, Integer ssmPercentageComplete) {}

	@Override
    public void moveJob() throws Exception {}

	@Override
    public void restoreJob() throws Exception {}

	@Override
	public JobQualificationResults prepareQualificationResults() throws Exception {
		VimService vimService = null;
		JobQualificationResults jobQualificationResults = null;
		try {
			vimService = getDao().getVimProxyFactory().getVimService(getId());
			Map<String, IVimHost> hosts = vimService.getRootHostsMap();
			
			// At least one root host is required; otherwise the error is logged and a
			// RuntimeException is thrown.
			if(hosts.size() < 1 ) {
				log.error("No Host found.");
				throw new RuntimeException("Too few hosts found.");
			}
			List<IVimHost> vimHostList = Lists.newArrayList();
			for (java.util.Map.Entry<String, IVimHost> entry: hosts.entrySet()) {
				vimHostList.add(entry.getValue());
			}
			IVimHost vimHost = null;
			// Picks the host that runs a VM whose UUID equals the appliance UUID, ignoring case.
			// If several hosts match, the last one scanned wins; if none does, a null host is
			// passed to the helper.
			for(IVimHost vmHost:vimHostList){
				for(IVimVm vimVm:vmHost.retrieveVms()){
					if(vimVm.getUuid().compareToIgnoreCase(getDao().getApplianceUuid())==0){
						vimHost = vmHost;
					}
				}
			}
			JobQualificationResultsHelper jobQualificationResultsHelper = new JobQualificationResultsHelper(getSourceServerInfo(), getLocalCoreEngine().getServerInfo(), vimHost);
			jobQualificationResults = jobQualificationResultsHelper.getJobQualificationResults(); 
		} catch (Exception e) {
			// Any failure, including the no-host case above, is logged and turns into a null
			// result.
			log.error("Unable to edit the job : ",e);
			return null;
		}finally{
			// The VIM service is released on every path, including after a failure.
			getDao().getVimProxyFactory().releaseVimService(vimService);
		}
		return jobQualificationResults;
	}
	
	@Override
	public ConnectionIdentifiers getReverseConnectionIdentifiersProbingNotValid() {
		// Always throws, because this job type has no reverse connection.
		throw new RuntimeException("Function should not be called for an LVRA job as there is no reverse connection.");
	}

	/**
	 * Does nothing for this job type.
	 */
	@Override
	public void updateTargetImage() {
	}
	
	@Override
	public RecommendedFailoverOptions getRecommendedFailoverOptions() {
		RecommendedFailoverOptions recommendedFailoverOptions = new RecommendedFailoverOptions();
		// Test failover is not offered, and the snapshot list is always empty.
		recommendedFailoverOptions.setIsTestFailoverSupported(false);
		recommendedFailoverOptions.setWarningTextTestFailover(false);
		recommendedFailoverOptions.setSnapshots(new ArrayOfSnapshotEntry());
		// The user is warned about inconsistent protection data whenever the current state's
		// health is anything other than OK.
		if(getStateDriver().getCurrentRunner().getState().getHealth().equals(Health.OK)){
			recommendedFailoverOptions.setWarnUserOfInconsistentProtectionData(false);	
		}else{
			recommendedFailoverOptions.setWarnUserOfInconsistentProtectionData(true);
		}
		
		FailoverOptions failoverOptions = new FailoverOptions();
		// The recommended options are fixed: flush queued data, live mode, manual type, and no
		// test failover.
		failoverOptions.setFailoverDataAction(FailoverDataAction.FLUSH);
		failoverOptions.setFailoverMode(FailoverMode.LIVE);
		failoverOptions.setFailoverType(FailoverType.MANUAL);
		failoverOptions.setPerformTestFailover(false);
		
		recommendedFailoverOptions.setFailoverOptions(failoverOptions);
		
		return recommendedFailoverOptions;
	}


}
