package com.selretec.uvra.domain;

import com.selretec.job.domain.Event;
import com.selretec.job.domain.EventTuple;
import com.selretec.uvra.job.UvraIScsiJob;

import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;

public class TargetProbeHandler {
	/**
	 * This static field is shared by all jobs and holds the last product info fetched. It is set
	 * even when the probe then reports the engine down. If fetching throws, it keeps its previous
	 * value.
	 */
	static ProductInfo productInfo;

	public static ProductInfo getTargetProductInfo() {
		return productInfo;
	}

	/**
	 * Try to contact the local target engine and obtain target states and product info.
	 * If both can be obtained, the engine is considered running.
	 * If an exception is received or any of them is missing, the engine is considered down.
	 *
	 * @param innerJob - The job we are dealing with
	 * @return EventTuple with one of these events:
	 * 	TargetEngineIsAlreadyUp
	 *	TargetEngineIsDown
	 */
	static EventTuple probeTargetEngine(UvraIScsiJob innerJob) {
		// This empty instance is replaced by the fetched states before it can be returned.
		ArrayOfTargetStateInfo targetStates = new ArrayOfTargetStateInfo();

		try{
			targetStates =
					innerJob.getLocalCoreEngine().getTargetStates();
			productInfo = innerJob.getLocalCoreEngine().getProductInfo();
			if (targetStates == null || targetStates.getTargetStateInfo() == null || productInfo == null || productInfo.getActivationStatus() == null)
				return new EventTuple(Event.TargetEngineIsDown);
		} catch (Exception e) {
			return new EventTuple(Event.TargetEngineIsDown, e);
		}
		return new EventTuple(Event.TargetEngineIsAlreadyUp, targetStates);
	}
}
