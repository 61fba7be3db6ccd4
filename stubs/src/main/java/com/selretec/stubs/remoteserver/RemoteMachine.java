/*
 * Stand-in for a protected server's management service, replication engine, system-state
 * service, job manager and metaservice: one machine, described by a file, whose replication sets,
 * connections, options, sessions and jobs live in memory. Connections reach the machines that
 * the same program plays at their target address. Its activation codes come from the file and are
 * never valid, and a shutdown is recorded, not done.
 */
package com.selretec.stubs.remoteserver;

import com.doubletake.common.contract.ArgumentFault;
import com.doubletake.common.contract.managmentservice.IManagementService;
import com.doubletake.core.contract.systemstateoperations.CoreSystemState;
import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetConnectionArgumentFaultFaultFaultMessage;
import com.doubletake.jobs.contract.jobmanageroperations.IJobManager;
import com.doubletake.services.contract.metaserviceoperations.IMetaservice;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;

import contract.jobs.doubletake.IJobManagerPrivate;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.datacontract.schemas._2004._07.doubletake_common.ArrayOfNameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.NameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.PropertyBag;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationCode;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationStatus;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfActivationCode;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.InclusionMode;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ProductVersion;
import org.datacontract.schemas._2004._07.doubletake_core.RecursionMode;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core.Volume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.CompressionLevel;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionConfiguration;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionSchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStartParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStatistics;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStatus;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ControlOperation;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorState;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ReplicationState;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TransmissionMode;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfJobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.SystemStateOptions;

/**
 * One object answers every interface. It finds its sibling machines through RemoteServer.machineAt
 * and RemoteServer.machines, so a target reads its sources' connection maps, and a source reads
 * its target's restoreRequired and readyConnections sets. A connection needs its replication set
 * created first. When the target is also played here, the target must already have registered this
 * machine's session key. The restore-required and job-ready flags are recomputed from the target
 * on every read, so they may be set before or after the connection is created.
 */
public class RemoteMachine implements IMetaservice, IManagementService, CoreEngine, CoreSystemState, IJobManager,
		IJobManagerPrivate {

	private static final Log log = LogFactory.getLog(RemoteMachine.class);

	private static final String JOB_NOT_READY_ON_TARGET = "JobNotReadyOnTarget";

	private final String address;
	private final String userName;
	private final String password;
	private final MachineDescription description;
	private final Map<String, Object> options = new HashMap<String, Object>();
	private final String sessionKey = UUID.randomUUID().toString();
	private final Set<String> registeredSessions = new HashSet<String>();
	private final Map<String, ArrayOfPhysicalRule> replicationSets = new HashMap<String, ArrayOfPhysicalRule>();
	private final Map<String, ConnectionInfo> connections = new LinkedHashMap<String, ConnectionInfo>();
	private int lastConnectionId;
	/** Endpoints of the sources that must be restored from this machine before they replicate here. */
	private final Set<String> restoreRequired = new HashSet<String>();
	/** Connections, as "source#id", whose job is ready on this machine as their target. */
	private final Set<String> readyConnections = new HashSet<String>();
	private final Set<String> connectionsMarkedForDeletion = new HashSet<String>();
	private SystemStateOptions systemStateOptions;
	private final Map<String, JobInfo> jobs = new LinkedHashMap<String, JobInfo>();

	RemoteMachine(String address, String userName, String password, MachineDescription description) {
		this.address = address;
		this.userName = userName;
		this.password = password;
		this.description = description;
		for (MachineDescription.Option option : description.option) {
			// Option text is trimmed and typed: "-12" becomes a Long, "true" a Boolean, and "1.5"
			// stays a String.
			options.put(option.name, typed(option.value.trim()));
		}
	}

	private static Object typed(String value) {
		if (value.matches("-?\\d+")) {
			return Long.valueOf(value);
		}
		if (value.equals("true") || value.equals("false")) {
			return Boolean.valueOf(value);
		}
		return value;
	}

	boolean isUser(String user) {
		return user.equals(userName) || user.endsWith("\\" + userName);
	}

	String getPassword() {
		return password;
	}

	// metaservice

	@Override
	public String getVersion() {
		return description.version;
	}

	@Override
	public Guid getMachineId() {
		return guid(description.machineId);
	}

	@Override
	public ArrayOfstring getServiceTags() {
		ArrayOfstring tags = new ArrayOfstring();
		tags.getString().addAll(description.serviceTag);
		return tags;
	}

	// management service and engine

	@Override
	public ServerInfo getServerInfo() {
		return description.serverInfo;
	}

	@Override
	public ProductInfo getProductInfo() {
		ProductInfo info = new ProductInfo();
		info.setMachineName(description.serverInfo.getName());
		info.setUniqueId(description.machineId);
		// A version "8.1" gives major 8, minor 1, service pack 0 and build 0; a part that is not a
		// number throws NumberFormatException.
		String[] parts = description.version.split("\\.");
		ProductVersion version = new ProductVersion();
		version.setMajor(Integer.parseInt(parts[0]));
		version.setMinor(parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
		version.setServicePack(parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
		version.setBuild(parts.length > 3 ? Integer.parseInt(parts[3]) : 0);
		info.setVersion(version);
		info.setActivationStatus(activationStatus());
		return info;
	}

	@Override
	public ActivationStatus validateActivationParameters(ArrayOfstring codes, ArrayOfstring parameters) {
		return activationStatus();
	}

	/**
	 * The codes that the machine's file lists, none of them valid, each expired once its
	 * expiration date has passed; the status itself is never valid.
	 */
	private ActivationStatus activationStatus() {
		ArrayOfActivationCode codes = new ArrayOfActivationCode();
		for (ActivationCode code : description.activationCode) {
			// Changes the code objects held by the description on every call, so their flags
			// reflect the time of the latest call.
			code.setIsValid(false);
			code.setIsExpired(code.getExpirationDate() != null
					&& code.getExpirationDate().toGregorianCalendar().getTimeInMillis() < System.currentTimeMillis());
			codes.getActivationCode().add(code);
		}
		ActivationStatus status = new ActivationStatus();
		status.setCodes(codes);
		return status;
	}

	@Override
	public PropertyBag getOptions(ArrayOfstring optionNames) {
		PropertyBag bag = new PropertyBag();
		bag.setNameValuePairs(new ArrayOfNameValuePair());
		for (String name : optionNames.getString()) {
			if (options.containsKey(name)) {
				NameValuePair pair = new NameValuePair();
				pair.setName(name);
				pair.setValue(options.get(name));
				bag.getNameValuePairs().getNameValuePair().add(pair);
			}
		}
		return bag;
	}

	@Override
	public String getStringOption(String optionName) {
		Object value = options.get(optionName);
		return value == null ? null : value.toString();
	}

	@Override
	public Long getIntegerOption(String optionName) {
		Object value = options.get(optionName);
		return value == null ? null : Long.valueOf(value.toString());
	}

	@Override
	public void setOptions(PropertyBag bag) {
		for (NameValuePair pair : bag.getNameValuePairs().getNameValuePair()) {
			options.put(pair.getName(), pair.getValue());
		}
	}

	@Override
	public String getSessionKey() {
		return sessionKey;
	}

	@Override
	public void registerSession(String key) {
		registeredSessions.add(key);
	}

	@Override
	public void createReplicationSet(String name, String usageType, ArrayOfPhysicalRule rules) {
		replicationSets.put(name, rules == null ? new ArrayOfPhysicalRule() : rules);
	}

	@Override
	public void deleteReplicationSet(String name) {
		replicationSets.remove(name);
	}

	@Override
	public ConnectionInfo createConnection(ConnectionParameters parameters, ConnectionStartParameters startParameters) {
		if (!replicationSets.containsKey(parameters.getWorkloadId())) {
			throw new IllegalArgumentException("Replication set " + parameters.getWorkloadId() + " does not exist");
		}
		ConnectionConfiguration configuration = new ConnectionConfiguration();
		// Ids count up from 1 on each machine and are not reused after a deletion.
		configuration.setConnectionId(++lastConnectionId);
		configuration.setReplicationSet(parameters.getWorkloadId());
		configuration.setSourceRoute(address);
		configuration.setTargetRoute(parameters.getTargetAddress() + ":" + parameters.getPort());
		configuration.setCompressionLevel(startParameters == null ? null : startParameters.getCompressionLevel());
		RemoteMachine target = RemoteServer.machineAt(parameters.getTargetAddress());
		if (target != null) {
			// The check looks at the target's registered keys, so the target must call
			// registerSession with this machine's getSessionKey before the connection is made.
			if (!target.registeredSessions.contains(sessionKey)) {
				throw new IllegalStateException(parameters.getTargetAddress() + " has not registered the session of " + address);
			}
			configuration.setTargetName(target.getServerInfo().getName());
		}
		ConnectionStatus status = new ConnectionStatus();
		status.setAlive(true);
		status.setMirrorState(MirrorState.IDLE);
		status.setReplicationState(ReplicationState.REPLICATING);
		status.setTransmissionMode(TransmissionMode.STARTED);
		status.setTargetState(new TargetStates());
		ConnectionInfo connection = new ConnectionInfo();
		connection.setGuid(guid(UUID.randomUUID().toString()));
		connection.setSourceName(description.serverInfo.getName());
		connection.setConfiguration(configuration);
		connection.setStatus(status);
		connection.setStatistics(new ConnectionStatistics());
		connections.put(connection.getGuid().getValue(), connection);
		log.info(address + ": connection " + configuration.getConnectionId() + " to " + configuration.getTargetRoute());
		return withTargetView(connection);
	}

	/**
	 * Restore-required and the job's readiness are kept by the target machine.
	 */
	private ConnectionInfo withTargetView(ConnectionInfo connection) {
		RemoteMachine target = RemoteServer.machineAt(routeAddress(connection.getConfiguration().getTargetRoute()));
		String key = connectionKey(address, connection.getConfiguration().getConnectionId());
		connection.getStatus().setIsRestoreRequired(target != null && target.restoreRequired.contains(address));
		List<String> targetStates = connection.getStatus().getTargetState().getValue();
		targetStates.clear();
		if (target == null || !target.readyConnections.contains(key)) {
			targetStates.add(JOB_NOT_READY_ON_TARGET);
		}
		return connection;
	}

	@Override
	public ArrayOfConnectionInfo getAllConnections() {
		ArrayOfConnectionInfo all = new ArrayOfConnectionInfo();
		for (ConnectionInfo connection : connections.values()) {
			all.getConnectionInfo().add(withTargetView(connection));
		}
		return all;
	}

	@Override
	public ConnectionInfo getConnection(Guid connectionId) throws CoreEngineGetConnectionArgumentFaultFaultFaultMessage {
		ConnectionInfo connection = connections.get(connectionId.getValue());
		if (connection == null) {
			throw new CoreEngineGetConnectionArgumentFaultFaultFaultMessage("No connection " + connectionId.getValue(),
					new ArgumentFault());
		}
		return withTargetView(connection);
	}

	private ConnectionInfo existingConnection(Guid connectionId) {
		ConnectionInfo connection = connections.get(connectionId.getValue());
		if (connection == null) {
			throw new IllegalArgumentException("No connection " + connectionId.getValue());
		}
		return connection;
	}

	@Override
	public void deleteConnection(Guid connectionId, boolean discardTargetQueue) {
		existingConnection(connectionId);
		connections.remove(connectionId.getValue());
	}

	@Override
	public void controlTransmission(Guid connectionId, ControlOperation operation) {
		// PAUSE gives PAUSED, RESUME gives STARTED, and any other operation gives STOPPED.
		existingConnection(connectionId).getStatus().setTransmissionMode(operation == ControlOperation.PAUSE
				? TransmissionMode.PAUSED : operation == ControlOperation.RESUME ? TransmissionMode.STARTED : TransmissionMode.STOPPED);
	}

	@Override
	public void controlMirroring(Guid connectionId, ControlOperation operation, MirrorParameters parameters) {
		existingConnection(connectionId).getStatus().setMirrorState(operation == ControlOperation.PAUSE
				? MirrorState.PAUSE : operation == ControlOperation.RESUME ? MirrorState.IDLE : MirrorState.STOPPED);
	}

	@Override
	public void controlReplication(Guid connectionId, ControlOperation operation) {
		existingConnection(connectionId).getStatus().setReplicationState(operation == ControlOperation.RESUME
				? ReplicationState.REPLICATING : ReplicationState.NOT_REPLICATING);
	}

	@Override
	public void setCompressionLevel(Guid connectionId, CompressionLevel compressionLevel) {
		existingConnection(connectionId).getConfiguration().setCompressionLevel(compressionLevel);
	}

	@Override
	public void setConnectionSchedule(Guid connectionId, ConnectionSchedule schedule) {
		existingConnection(connectionId);
	}

	@Override
	public void verifyTargetRoute(String targetRoute) {
		RemoteMachine target = RemoteServer.machineAt(routeAddress(targetRoute));
		// Compares the port with the text form of the target's NetPort option, so "host:6320"
		// passes only if NetPort was set and prints as "6320".
		if (target == null || !targetRoute.endsWith(":" + target.options.get("NetPort"))) {
			throw new IllegalArgumentException("Target route " + targetRoute + " cannot be reached");
		}
	}

	/**
	 * One entry for each connection of the machines played here whose target route names this
	 * machine; no data moves, so no queue is left.
	 */
	@Override
	public ArrayOfTargetStateInfo getTargetStates() {
		ArrayOfTargetStateInfo states = new ArrayOfTargetStateInfo();
		for (RemoteMachine source : RemoteServer.machines()) {
			for (ConnectionInfo connection : source.connections.values()) {
				ConnectionConfiguration configuration = connection.getConfiguration();
				if (address.equals(routeAddress(configuration.getTargetRoute()))
						&& !connectionsMarkedForDeletion.contains(connectionKey(source.address, configuration.getConnectionId()))) {
					TargetStateInfo state = new TargetStateInfo();
					state.setConnectionId(configuration.getConnectionId());
					state.setQueueBytes(0);
					state.setSourceEndpointFromSource(source.address);
					state.setSourceMachineName(source.getServerInfo().getName());
					state.setWorkloadId(configuration.getReplicationSet());
					states.getTargetStateInfo().add(state);
				}
			}
		}
		return states;
	}

	@Override
	public void setRestoreRequired(ArrayOfstring endpoints, String name, boolean required) {
		for (String endpoint : endpoints.getString()) {
			if (required) {
				restoreRequired.add(endpoint);
			} else {
				restoreRequired.remove(endpoint);
			}
		}
	}

	@Override
	public void signalJobReadyOnTarget(String sourceAddress, String targetRoute, int connectionId, String jobId,
			boolean prohibitLoopbackForTargetRoute) {
		// When the flag is set, a target route whose host is the source address is refused before
		// the connection is marked ready.
		if (prohibitLoopbackForTargetRoute && routeAddress(targetRoute).equals(sourceAddress)) {
			throw new IllegalArgumentException("Target route " + targetRoute + " leads back to the source");
		}
		readyConnections.add(connectionKey(sourceAddress, connectionId));
	}

	@Override
	public void stopTargetConnection(String sourceAddress, String targetAddress, String replicationSet, int connectionId) {
		RemoteMachine source = RemoteServer.machineAt(sourceAddress);
		if (source != null) {
			for (ConnectionInfo connection : source.connections.values()) {
				if (connection.getConfiguration().getConnectionId() == connectionId) {
					connection.getStatus().setTransmissionMode(TransmissionMode.STOPPED);
				}
			}
		}
	}

	@Override
	public void markForDeletion(ArrayOfstring endpoints, String name, Integer connectionId) {
		for (String endpoint : endpoints.getString()) {
			connectionsMarkedForDeletion.add(connectionKey(endpoint, connectionId));
		}
	}

	private static String routeAddress(String route) {
		return route.split(":")[0];
	}

	private static String connectionKey(String sourceAddress, int connectionId) {
		return sourceAddress + "#" + connectionId;
	}

	// system state

	@Override
	public String getSystemStateDefinition() {
		try {
			StringWriter definition = new StringWriter();
			JAXBContext.newInstance(ServerInfo.class).createMarshaller().marshal(
					new JAXBElement<ServerInfo>(new QName("serverInfo"), ServerInfo.class, description.serverInfo), definition);
			return definition.toString();
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void buildSystemStateConfiguration(String targetDefinition, String sourceDefinition) {
		log.info(address + ": system state configuration built for target " + targetDefinition);
	}

	@Override
	public void setSystemStateOptions(SystemStateOptions options) {
		systemStateOptions = options;
	}

	@Override
	public ArrayOfPhysicalRule getSystemStateRules() {
		ArrayOfPhysicalRule rules = new ArrayOfPhysicalRule();
		for (Volume volume : description.serverInfo.getVolumes().getVolume()) {
			PhysicalRule rule = new PhysicalRule();
			rule.setPath(volume.getName());
			rule.setInclusion(InclusionMode.INCLUDE);
			rule.setRecursion(RecursionMode.RECURSIVE);
			rules.getPhysicalRule().add(rule);
		}
		return rules;
	}

	/**
	 * Each volume goes to its place under the staging folder of the options set last.
	 */
	@Override
	public ArrayOfstring getTransformPaths() {
		ArrayOfstring paths = new ArrayOfstring();
		if (systemStateOptions != null && systemStateOptions.getStagingFolder() != null) {
			for (Volume volume : description.serverInfo.getVolumes().getVolume()) {
				// For example, volume "/data" with staging folder "/mnt/st" gives
				// "/data:/mnt/st/data"; nothing is listed until options with a staging folder have
				// been set.
				paths.getString().add(volume.getName() + ":" + systemStateOptions.getStagingFolder() + volume.getName());
			}
		}
		return paths;
	}

	@Override
	public void shutdownThisServer() {
		log.info(address + ": shutdown requested, not done");
	}

	// job manager

	@Override
	public ArrayOfJobInfo getJobs() {
		ArrayOfJobInfo all = new ArrayOfJobInfo();
		all.getJobInfo().addAll(jobs.values());
		return all;
	}

	@Override
	public void createFromExistingJob(JobInfo jobInfo, JobCredentials jobCredentials) {
		jobs.put(jobInfo.getId().getValue(), jobInfo);
	}

	@Override
	public void failover(Guid jobId, FailoverOptions failoverOptions) {
		if (!jobs.containsKey(jobId.getValue())) {
			throw new IllegalArgumentException("No job " + jobId.getValue());
		}
		log.info(address + ": failover of job " + jobId.getValue() + " requested");
	}

	private static Guid guid(String value) {
		Guid guid = new Guid();
		guid.setValue(value);
		return guid;
	}
}
