/*
 * Sends job operations to two core engines. Calls for the source go through a proxy that the
 * gateway builds on each use from the job id and source address. Calls for the target, and every
 * method named as reverse, go straight to the local engine service given at construction. Some
 * calls join the two sides: the session key exchange reads a key on one engine and registers it on
 * the other, and restore and deletion requests name the source address to the target. The
 * readiness methods pick engine and connection data by ConnectionRole and accept only
 * SourceToTargetConnection.
 */
package com.selretec.job.serviceproviders;

import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetConnectionArgumentFaultFaultFaultMessage;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetConnectionCommonFaultFaultFaultMessage;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.proxy.ServiceGateway;
import com.selretec.common.utils.Route;
import com.selretec.linuxmanagement.engine.CoreEngineLocal;
import com.selretec.linuxmanagement.engine.LoopbackPolicy;
import com.selretec.uvra.job.ConnectionIdentifiers;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_common.ArrayOfNameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.NameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.PropertyBag;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStartParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStatus;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ControlOperation;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;

/**
 * A class to abstract away service calls on {@link CoreEngine} and {@link CoreEngineLocal}.
 * 
 */
public class CoreEngineProvider {

	/**
	 * Builds source-side proxies on demand; see getSourceCoreEngine.
	 */
	private ServiceGateway gateway;
	/**
	 * Engine reached directly for all target-side and reverse calls; the instance passed in is
	 * used for the provider's whole life.
	 */
	private CoreEngineLocal coreEngineService;
	/**
	 * Passed to the gateway with every source proxy request, and to the target engine when
	 * signalling job readiness.
	 */
	private String jobId;
	/**
	 * Address used to reach the source engine, and to identify the source in restore, deletion and
	 * target-connection calls.
	 */
	private String sourceIPAddress;
	/**
	 * Used only to stop target connections and to build the route checked by verifyTargetRoute.
	 */
	private String targetIPAddress;
	

	/**
	 * @param gateway
	 *            The {@link ServiceGateway} to be used when making calls to proxies.
	 * @param coreEngineService
	 *            The {@link CoreEngineLocal} proxy to be used.
	 * @param jobId
	 *            The job id to be used when making calls to the proxy.
	 * @param sourceIPAddress
	 *            The source ip address to be used when making calls to the proxy.
	 * @param targetIPAddress
	 *            The target ip address.
	 */
	public CoreEngineProvider(ServiceGateway gateway, CoreEngineLocal coreEngineService, String jobId,
			String sourceIPAddress, String targetIPAddress) {
		// Stores the arguments as given without checking them, so a null fails only later, when a
		// method first uses it.
		this.gateway = gateway;
		this.coreEngineService = coreEngineService;
		this.jobId = jobId;
		this.sourceIPAddress = sourceIPAddress;
		this.targetIPAddress = targetIPAddress;
	}

	/**
	 * @return Returns the source ip address
	 */
	public String getSourceIPAddress() {
		return sourceIPAddress;
	}
	
	/**
	 * @return the target ip address
	 */
	public String getTargetIPAddress(){
		return targetIPAddress;
	}
	
	/**
	 * Asks the gateway for a source proxy on every call instead of keeping one, tagged with the
	 * job id, source address and the "source" label.
	 */
	private CoreEngine getSourceCoreEngine() {
		return gateway.createDotNetProxy(CoreEngine.class, jobId, sourceIPAddress, "source");
	}

	/**
	 * Pauses transmission on the source engine; pauseReverseTransimission does the same on the
	 * target engine for a connection running the other way.
	 */
	public void pauseTransimission(Guid connectionId) throws Exception {
		getSourceCoreEngine().controlTransmission(connectionId, ControlOperation.PAUSE);
	}
	
	public void pauseReverseTransimission(Guid connectionId) throws Exception {
		coreEngineService.controlTransmission(connectionId, ControlOperation.PAUSE);
	}

	public void resumeTransimission(Guid connectionId) throws Exception {
		getSourceCoreEngine().controlTransmission(connectionId, ControlOperation.RESUME);
	}

	public void resumeReverseTransimission(Guid connectionId) throws Exception {
		coreEngineService.controlTransmission(connectionId, ControlOperation.RESUME);
	}

	public ProductInfo getTargetProductInfo() throws Exception {
		return coreEngineService.getProductInfo();
	}

	/**
	 * Creates the replication set on the source engine; the reverse variant below creates it on
	 * the target engine with the same arguments.
	 */
	public void createReplicationSet(String repsetName, String repsetUsageType, ArrayOfPhysicalRule finalRules)
			throws Exception {
		getSourceCoreEngine().createReplicationSet(repsetName, repsetUsageType, finalRules);
	}
	
	public void createReplicationSetForReverse(String repsetName, String repsetUsageType, ArrayOfPhysicalRule finalRules)
		throws Exception{
		coreEngineService.createReplicationSet(repsetName, repsetUsageType, finalRules);
	}

	/**
	 * The source key is read before the target registers it, so a failure on the source leaves the
	 * target untouched; registerSourcetWithTargetSessionKey is the mirror image.
	 */
	public void registerTargetWithSourceSessionKey( ) throws Exception{
		coreEngineService.registerSession(getSourceCoreEngine().getSessionKey());
	}
	
	public void registerSourcetWithTargetSessionKey() throws Exception{
		getSourceCoreEngine().registerSession(coreEngineService.getSessionKey());
	}
	
	/**
	 * Both create methods return the ConnectionInfo from the engine that owns the connection: the
	 * source engine for forward connections, the target engine for reverse ones.
	 */
	public ConnectionInfo createConnectionFromSourceToTarget(ConnectionParameters parameters,
		ConnectionStartParameters startParameters) throws Exception{
		return getSourceCoreEngine().createConnection(parameters, startParameters);
	}
	
	public ConnectionInfo createConnectionFromTargetToSource(ConnectionParameters parameters,
			ConnectionStartParameters startParameters) throws Exception{
		return coreEngineService.createConnection(parameters, startParameters);
	}
	

	public void deleteReplicationSet(String repsetName ) throws Exception{
		getSourceCoreEngine().deleteReplicationSet(repsetName);
	}
	
	public void deleteReverseReplicationSet(String repsetName) throws Exception{
		coreEngineService.deleteReplicationSet(repsetName);
	}
	
	/**
	 * Deletes a connection from the source engine and also discards the target queue.
	 */
	public void deleteConnection(Guid connectionGuid) throws Exception{
		deleteConnection(connectionGuid, true);
	}
	
	/**
	 * Deletes a connection from the target engine and also discards the target queue.
	 */
	public void deleteReverseConnection(Guid connectionGuid) throws Exception{
		coreEngineService.deleteConnection(connectionGuid, true);
	}
	
	/** return the core engine local service
	 * 
	 * @return the local CoreEngineService
	 */
	public CoreEngineLocal getLocalCoreEngine(){
		return coreEngineService;
	}

	/**
	 * Marks on the target engine that a restore is required for the source, passing the source
	 * address both as the only entry in the endpoint list and as the source name;
	 * clearRestoreRequired sends the same request with false.
	 */
	public void setRestoreRequired(  ) throws Exception{
		ArrayOfstring sourceIPEndpoints = new ArrayOfstring();
		sourceIPEndpoints.getString().add(sourceIPAddress);
		coreEngineService.setRestoreRequired(sourceIPEndpoints,sourceIPAddress, true);
	}
	
	/**
	 * getLocalCoreEngine returns the same engine that setRestoreRequired calls.
	 */
	public void clearRestoreRequired(  ) throws Exception{
		ArrayOfstring sourceIPEndpoints = new ArrayOfstring();
		sourceIPEndpoints.getString().add(sourceIPAddress);
		getLocalCoreEngine().setRestoreRequired(sourceIPEndpoints,sourceIPAddress, false);
	}
	
	/** Tell a certain connection between source and target that jobs on both systems are ready to transmit data.
	 * 
	 * @param jobLog Log for writing information about status updates.
	 * @param connectionRole Which connection should be set to ready
	 */
	public void signalToConnectionThatJobIsReady(Log jobLog, ConnectionRole connectionRole,
			ConnectionIdentifiers currentConnectionIdentifiers, LoopbackPolicy loopbackPolicy) {
		

		// Defaults that the switch replaces; every other role throws, so the signal is never sent
		// with them.
		String connectionSourceIPAddress = null;
		Route connectionTargetRoute = null;
		int connectionId = -1;
		
		// Only the forward role is handled: TargetToSourceConnection has no break and falls into
		// default, so it throws IllegalArgumentException like any unknown role, and a null role
		// throws NullPointerException at the switch.
		switch (connectionRole) {
			case SourceToTargetConnection: {
				connectionSourceIPAddress = sourceIPAddress;
				connectionTargetRoute = currentConnectionIdentifiers.getTargetRoute();
				connectionId = currentConnectionIdentifiers.getConnectionId();
				break;
			}
			case TargetToSourceConnection:
				// Not implemented at the moment
			default: throw new IllegalArgumentException(
					"ConnectionRole of "+ connectionRole.toString() + " is not understood in this context.");
		}
		
		// The target engine receives the source address plus the target route and integer
		// connection id from the identifiers, along with the job id and loopback policy.
		coreEngineService.signalJobReadyOnTarget(jobLog,
				connectionSourceIPAddress, connectionTargetRoute, connectionId, jobId, loopbackPolicy);		
		
	}

	
	/** Determines, whether from the stand point of a connection this job should be treated as ready (for transmission)
	 * 
	 * @param jobLog Where to log information
	 * @param connectionRole Whose the connection
	 * @param currentConnectionIdentifiers Connection to check whether job is ready or not
	 * @return	returns false if the connection that we're looking at has its TargetState flag set to JobNotReadyOnTarget
	 * 			returns true otherwise. 
	 */
	public boolean isJobReadyAccordingToConnection(Log jobLog,
			ConnectionRole connectionRole,
			ConnectionIdentifiers currentConnectionIdentifiers) {
		
		// For the forward role the connection is read from the source engine using the
		// connection's Guid, not its integer id.
		Guid connectionGuid = null; CoreEngine connectionSourceCoreEngine = null; String connectionSourceFromJobPerspective = null;
		
		// As in signalToConnectionThatJobIsReady, TargetToSourceConnection falls through to
		// default and throws.
		switch (connectionRole) {
		case SourceToTargetConnection: {
			connectionGuid = currentConnectionIdentifiers.getConnectionGuid();
			connectionSourceCoreEngine = getSourceCoreEngine();
			connectionSourceFromJobPerspective = "Source";
			break;	
		}
		case TargetToSourceConnection:
			// Not implemented at the moment
		default: throw new IllegalArgumentException(
				"ConnectionRole of "+ connectionRole.toString() + " is not understood in this context.");
		}
		
		ConnectionInfo c;
		// Only the two declared fault types are caught and turned into false; any other exception
		// from the proxy call reaches the caller.
		try {
			c = connectionSourceCoreEngine.getConnection(connectionGuid);
		} catch (CoreEngineGetConnectionCommonFaultFaultFaultMessage
				| CoreEngineGetConnectionArgumentFaultFaultFaultMessage e) {
			jobLog.info(
					"Cannot determine whether JobReady flag is set correctly"
							+ " for job's "
							+ connectionRole.toString()
							+ " because of error when contacting job's "
							+ connectionSourceFromJobPerspective, e);
			// The target state of this connection cannot be determined, but clients can simply
			// treat the connection as not ready yet.
			return false;
		}

		// Starts false, so a missing status or a missing target state also counts as not ready.
		// Example: a target state containing JobNotReadyOnTarget gives false, a target state
		// without it gives true, and a null status gives false.
		boolean returnValue = false;
		
		ConnectionStatus status;
		TargetStates trgStates;
		if(null != (status = c.getStatus())) 
			if (null != (trgStates = status.getTargetState()) )
				if (!trgStates.getValue().contains("JobNotReadyOnTarget")) returnValue = true; // found no state indicating that job is not ready 
		return returnValue;
		
	}

	/**
	 * Reads every connection known to the source engine; getConnectionInfosFromLocalEngine makes
	 * the same call on the target engine.
	 */
	public List<ConnectionInfo> getConnectionInfos( ) throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage{
		return getSourceCoreEngine().getAllConnections().getConnectionInfo();
	}
	
	public ConnectionInfo getConnectionInfo(Guid connectionGuid) throws Exception{
		return getSourceCoreEngine().getConnection(connectionGuid);
	}
	
	public List<ConnectionInfo> getConnectionInfosFromLocalEngine( ) throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage{
		return coreEngineService.getAllConnections().getConnectionInfo();
	}

	/**
	 * Declares no checked exception; sends the source and target addresses, the replication set
	 * and the connection id to the target engine.
	 */
	public void stopTargetConnection(String replicationSet, int conId) {
		coreEngineService.stopTargetConnection(sourceIPAddress, targetIPAddress, replicationSet, conId);
	}

	/**
	 * The stop operations act on the source engine only; mirroring is stopped with a null third
	 * argument to controlMirroring.
	 */
	public void stopMirroring(Guid connectionGuid) throws Exception {
		getSourceCoreEngine().controlMirroring(connectionGuid, ControlOperation.STOP, null);		
	}
	
	public void stopReplication(Guid connectionGuid) throws Exception {
		getSourceCoreEngine().controlReplication(connectionGuid, ControlOperation.STOP);		
	}
	
	public void deleteConnection(Guid connectionGuid, boolean discardTargetQueue) throws Exception {
		getSourceCoreEngine().deleteConnection(connectionGuid, discardTargetQueue);
	}
	
	public void deleteReverseConnection(Guid connectionGuid, boolean discardTargetQueue) throws Exception {
		coreEngineService.deleteConnection(connectionGuid, discardTargetQueue);
	}
	
	/**
	 * Reads the NetPort option from the target engine, joins it to the target address and asks the
	 * source engine to verify that route. For example, target address tgt with NetPort 6320 gives
	 * the route tgt:6320. Any exception, including the one from next() when no NetPort entry comes
	 * back, gives false.
	 */
	public boolean verifyTargetRoute() {
		try {
			ArrayOfstring optionNames = new ArrayOfstring();
			optionNames.getString().add("NetPort");
			List<NameValuePair> properties = coreEngineService.getOptions(optionNames).getNameValuePairs()
					.getNameValuePair();
			// Keeps only pairs named NetPort; the filter is evaluated while iterating, so a pair
			// with a null name throws inside the try and also ends in false.
			Iterable<NameValuePair> portIterables = Iterables.filter(properties, new Predicate<NameValuePair>() {

				public boolean apply(NameValuePair input) {
					if (input.getName().equals("NetPort")) {
						return true;
					}
					return false;
				}

			});
			// Uses the first matching pair and ignores any later duplicates.
			String targetRoute = targetIPAddress + ":" + portIterables.iterator().next().getValue();
			getSourceCoreEngine().verifyTargetRoute(targetRoute);
			return true;
		} catch (Exception e) {
			return false;
		}
	}	
	
	public ProductInfo getSourceProductInfo() throws Exception {
		return getSourceCoreEngine().getProductInfo();
	}

	public void deleteRepset(String repsetName) throws Exception{
		getSourceCoreEngine().deleteReplicationSet(repsetName);
	}
	
	/**
	 * Wraps one name/value pair in a new PropertyBag, so only this option is sent; any failure
	 * from the source engine becomes a RuntimeException that names the option and value.
	 */
	public void setNumericOptionOnSourceEngine(String optionName, Long optionValue){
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
	
	/**
	 * Same request as the source variant, sent to the target engine.
	 */
	public void setNumericOptionOnTargetEngine(String optionName, Long optionValue){
		PropertyBag options = new PropertyBag();
		ArrayOfNameValuePair nameValueArray = new ArrayOfNameValuePair();
		options.setNameValuePairs(nameValueArray);
		List<NameValuePair> optionList = options.getNameValuePairs().getNameValuePair();
		NameValuePair integerOption = new NameValuePair();
		integerOption.setName(optionName);
		integerOption.setValue(optionValue);
		optionList.add(integerOption);
		
		try {
			coreEngineService.setOptions(options);
		} catch (Exception e) {
			throw new RuntimeException("Error setting option " + optionName + " to " + optionValue, e);
		}
	}

	public void setReservedIPOnSourceEngine(String reservedIP){
		PropertyBag options = createReservedIPOption(reservedIP);
		try {
			getSourceCoreEngine().setOptions(options);
		} catch (Exception e) {
			throw new RuntimeException("Error setting reserved IP " + reservedIP + " on source ", e);
		}
	}
	/**
	 * Builds a one-entry PropertyBag that sets ReservedAddress to the given string; both reserved
	 * IP setters use it and differ only in the engine they call and the side named in their error
	 * message.
	 */
	private PropertyBag createReservedIPOption(String reservedIP) {
		PropertyBag options = new PropertyBag();
		ArrayOfNameValuePair nameValueArray = new ArrayOfNameValuePair();
		options.setNameValuePairs(nameValueArray);
	
		List<NameValuePair> optionList = options.getNameValuePairs().getNameValuePair();
		NameValuePair integerOption = new NameValuePair();
		integerOption.setName("ReservedAddress");
		integerOption.setValue(reservedIP);
		optionList.add(integerOption);
		return options;
	}
	
	public void setReservedIPOnTargetEngine(String reservedIP){
		PropertyBag options = createReservedIPOption(reservedIP);
		try {
			coreEngineService.setOptions(options);
		} catch (Exception e) {
			throw new RuntimeException("Error setting reserved IP " + reservedIP + " on target ", e);
		}
	}

	/**
	 * Asks the target engine to mark the connection for deletion, naming the source by its address
	 * as the only endpoint and as the source name, as setRestoreRequired does.
	 */
	public void markForDeletionForSource(Integer connectionId) throws Exception{
		ArrayOfstring sourceIPEndpoints = new ArrayOfstring();
		sourceIPEndpoints.getString().add(sourceIPAddress);
		coreEngineService.markForDeletion(sourceIPEndpoints,sourceIPAddress, connectionId );
	}
	
	public ArrayOfTargetStateInfo getTargetStates() throws Exception{
		return coreEngineService.getTargetStates();
	}
	
}
