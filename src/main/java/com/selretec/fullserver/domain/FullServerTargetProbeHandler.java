/*
 * Probes the local target engine and the job's reverse (backup) connection, turning each outcome
 * or failure into an EventTuple event. probeTargetEngine stores the target product info in a
 * static field shared across calls and read through getTargetProductInfo, while
 * probeTargetAndBackupConnection first resolves the reverse connection identifiers and then asks
 * the local engine for that connection's info.
 */
package com.selretec.fullserver.domain;

import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.domain.Event;
import com.selretec.job.domain.EventTuple;
import com.selretec.linuxmanagement.engine.CoreEngineLocal;
import com.selretec.uvra.job.ConnectionIdentifiers;

import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;

public class FullServerTargetProbeHandler {

	/**
	 * Each probeTargetEngine call overwrites this, but if getProductInfo throws, the value from
	 * the previous probe stays in place.
	 */
	static ProductInfo targetProductInfo;

	public static ProductInfo getTargetProductInfo() {
		return targetProductInfo;
	}

	// probe target engine
	static EventTuple probeTargetEngine(CoreEngineLocal coreEngineLocal) {

		// The target states from GetTargetStates are passed along when the
		// target engine is up.
		ArrayOfTargetStateInfo targetStates = new ArrayOfTargetStateInfo();

		try {
			targetProductInfo = coreEngineLocal.getProductInfo();

			// Target states are fetched before the activation check, so an exception here also
			// reports the engine as down.
			targetStates = coreEngineLocal.getTargetStates();

			// if the target is not down it will be up
			if (targetProductInfo == null || targetProductInfo.getActivationStatus() == null) {
				return new EventTuple(Event.TargetEngineIsDown);
			}
		} catch (Exception e) {
			return new EventTuple(Event.TargetEngineIsDown, e);
		}

		return new EventTuple(Event.TargetEngineIsAlreadyUp, targetStates);
	}
	
	// probe target and backup connection
	static EventTuple probeTargetAndBackupConnection(FullServerJob job, CoreEngineLocal coreEngineLocal) {

		ConnectionIdentifiers currentCI = null;

		try {
			
			currentCI = job.getReverseConnectionIdentifiersProbingNotValid();
			// Returning here keeps an invalid GUID away from the getConnection lookup below.
			if (!currentCI.hasValidConnectionGuid()) {
				return new EventTuple(Event.ReverseConnectionNotAvailable);
			}
		} catch (Throwable e) {
			return new EventTuple(Event.ExceptionInGettingReverseConnectionGuid, e);
		}

		EventTuple result = null;

		
		try {
			ConnectionInfo connectionInfo = coreEngineLocal.getConnection(currentCI.getConnectionGuid());

			if (connectionInfo == null) {
				result = new EventTuple(Event.ReverseConnectionInfoNotFound);
			} else {
				result = new EventTuple(Event.ConnectionInfoSuccessful, connectionInfo);
			}
		} catch (Exception comEx) {
			result = new EventTuple(Event.ExceptionInGettingReverseConnectionGuid, comEx);
		}
		return result;
	}

	
}
