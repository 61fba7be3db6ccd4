/*
 * Wraps a proxy to the engine contract that is created once, at construction, for the loopback
 * address and reused by every call. Each method passes its arguments to the contract operation of
 * the same name and returns its result, so contract faults and runtime failures reach the caller
 * unchanged. Only signalJobReadyOnTarget does more: it writes a line to the job's log and turns
 * the route and policy into the string and flag the contract takes.
 */
package com.selretec.linuxmanagement.engine;

import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetConnectionArgumentFaultFaultFaultMessage;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetConnectionCommonFaultFaultFaultMessage;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.proxy.OpenProxyFactory;
import com.selretec.common.proxy.ServerCredentials;
import com.selretec.common.utils.Route;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_common.PropertyBag;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStartParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ControlOperation;

/**
 * The replication engine of this machine, reached through the engine contract on the loopback
 * address, where it asks no login.
 */
@Singleton
public class CoreEngineLocal {

	/**
	 * Only the address is set on the credentials; no user name or password is given.
	 */
	private static final String LOOPBACK_ADDRESS = "127.0.0.1";

	/**
	 * Built once in the constructor and used by every call of this singleton.
	 */
	private final CoreEngine engine;

	@Inject
	public CoreEngineLocal() {
		ServerCredentials credentials = new ServerCredentials();
		credentials.setAddress(LOOPBACK_ADDRESS);
		// The cast to the contract interface is needed because getProxy is given the interface
		// class and returns a general type.
		engine = (CoreEngine) new OpenProxyFactory().getProxy(CoreEngine.class, credentials);
	}

	public ServerInfo getServerInfo() {
		return engine.getServerInfo();
	}

	public ProductInfo getProductInfo() {
		return engine.getProductInfo();
	}

	/**
	 * Only the named options are read, and the bag holds the values the engine reports.
	 */
	public PropertyBag getOptions(ArrayOfstring optionNames) {
		return engine.getOptions(optionNames);
	}

	/**
	 * The bag is sent as given.
	 */
	public void setOptions(PropertyBag options) {
		engine.setOptions(options);
	}

	public String getSessionKey() {
		return engine.getSessionKey();
	}

	public void registerSession(String sessionKey) {
		engine.registerSession(sessionKey);
	}

	public void createReplicationSet(String name, String usageType, ArrayOfPhysicalRule rules) {
		engine.createReplicationSet(name, usageType, rules);
	}

	public void deleteReplicationSet(String name) {
		engine.deleteReplicationSet(name);
	}

	/**
	 * Returns the engine's description of the new connection; the start parameters are sent along
	 * unchanged.
	 */
	public ConnectionInfo createConnection(ConnectionParameters parameters, ConnectionStartParameters startParameters) {
		return engine.createConnection(parameters, startParameters);
	}

	/**
	 * The checked contract fault is declared, not caught, so callers must handle it.
	 */
	public ArrayOfConnectionInfo getAllConnections() throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage {
		return engine.getAllConnections();
	}

	public ConnectionInfo getConnection(Guid connectionId)
			throws CoreEngineGetConnectionCommonFaultFaultFaultMessage, CoreEngineGetConnectionArgumentFaultFaultFaultMessage {
		return engine.getConnection(connectionId);
	}

	/**
	 * discardTargetQueue is passed to the engine unchanged.
	 */
	public void deleteConnection(Guid connectionId, boolean discardTargetQueue) {
		engine.deleteConnection(connectionId, discardTargetQueue);
	}

	public void controlTransmission(Guid connectionId, ControlOperation operation) {
		engine.controlTransmission(connectionId, operation);
	}

	public ArrayOfTargetStateInfo getTargetStates() {
		return engine.getTargetStates();
	}

	/**
	 * Marks or clears, for the named source reached at the endpoints, that it must be restored
	 * from this machine before it may replicate here again.
	 */
	public void setRestoreRequired(ArrayOfstring endpoints, String name, boolean restoreRequired) {
		engine.setRestoreRequired(endpoints, name, restoreRequired);
	}

	/**
	 * Tells this engine that the job is ready for the data of the source's connection, which the
	 * source sees as the connection's target state losing "JobNotReadyOnTarget".
	 */
	public void signalJobReadyOnTarget(Log jobLog, String sourceAddress, Route targetRoute, int connectionId,
			String jobId, LoopbackPolicy loopbackPolicy) {
		// Logged before the call, so the line is written even if the engine rejects the signal.
		jobLog.info("Job " + jobId + " is ready on this target for connection " + connectionId + " from "
				+ sourceAddress + " through " + targetRoute);
		// The route is sent as its string form; the flag is true only for
		// ProhibitLoopbackForTargetRoute, so a null policy sends false.
		engine.signalJobReadyOnTarget(sourceAddress, targetRoute.toString(), connectionId, jobId,
				loopbackPolicy == LoopbackPolicy.ProhibitLoopbackForTargetRoute);
	}

	public void stopTargetConnection(String sourceAddress, String targetAddress, String replicationSet, int connectionId) {
		engine.stopTargetConnection(sourceAddress, targetAddress, replicationSet, connectionId);
	}

	/**
	 * The Integer id is passed unchanged, null included.
	 */
	public void markForDeletion(ArrayOfstring endpoints, String name, Integer connectionId) {
		engine.markForDeletion(endpoints, name, connectionId);
	}
}
