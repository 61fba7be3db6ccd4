/*
 * Runs each diagnostic-information collection as a DtInfoWorkflow in an injected WorkflowSystem
 * and gives the workflow's UUID to clients as a Guid collection id. collectDtInfo submits a new
 * workflow and returns its id. getDtInfoCollectionStatus fetches the next status-and-artifact pair
 * for that id and turns it into a DtInfoCollectionStatus. cancelDtInfoCollection asks the workflow
 * system to cancel the workflow. Checked interruption and execution failures from the workflow
 * system are rethrown unchecked, and the interrupt flag is restored first.
 */
package com.selretec.uvra.dtinfo;

import com.doubletake.common.contract.managmentservice.IManagementServiceCancelDtInfoCollectionAccessLevelRequiredFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceCancelDtInfoCollectionCommonFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceCollectDtInfoAccessLevelRequiredFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceCollectDtInfoCommonFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceGetDtInfoCollectionStatusAccessLevelRequiredFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceGetDtInfoCollectionStatusCommonFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceListActiveDtInfoCollectionsAccessLevelRequiredFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceListActiveDtInfoCollectionsCommonFaultFaultFaultMessage;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfbase64Binary;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfguid;
import com.selretec.common.dtinfo.workflow.DtInfoWorkflow;
import com.selretec.common.managementserviceapi.DtInfoCollector;
import com.selretec.common.workflow.Workflow;
import com.selretec.common.workflow.WorkflowStatus;
import com.selretec.common.workflow.WorkflowStatusAndArtifact;
import com.selretec.common.workflow.WorkflowSystem;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.datacontract.schemas._2004._07.doubletake_diagnostics.DtInfoCollectionProgress;
import org.datacontract.schemas._2004._07.doubletake_diagnostics.DtInfoCollectionStatus;

public class DtInfoCollectorImpl implements DtInfoCollector {

	/**
	 * All calls share this field; Guice constructor injection sets it once from the binding named
	 * "DefaultWorkflowSystem".
	 */
	WorkflowSystem workflowSystem;
	
	@Inject
	public DtInfoCollectorImpl(@Named("DefaultWorkflowSystem") WorkflowSystem workflowSystem) {
		this.workflowSystem = workflowSystem;
	}
	
	/**
	 * Wraps the UUID's canonical hyphenated text in a Guid. The service methods reverse this with
	 * UUID.fromString on Guid.getValue.
	 */
	Guid convertToGuid(UUID uuid) {
		Guid result = new Guid();
		result.setValue(uuid.toString());
		return result;
	}
	
	/**
	 * Maps one workflow status and an optional artifact onto a client-facing status. A missing
	 * status, a missing or wrongly typed extended state, or an artifact of another type throws
	 * RuntimeException instead of returning a partial result.
	 */
	DtInfoCollectionStatus convertToDtInfoCollectionStatus(WorkflowStatusAndArtifact wsaa) {

		WorkflowStatus ws = wsaa.getStatus();
		
		if (ws == null)
			throw new RuntimeException("DtInfo collection process received an unrecognizable status update.");
		
		DtInfoWorkflow.ExtendedState es = null;
		Object esAsObject = ws.getExtendedStateAsObject();
		if (esAsObject == null)
			throw new RuntimeException("Extended state information for DtInfo collection process was not provided.");
		else if (DtInfoWorkflow.ExtendedState.class.isInstance(esAsObject))
			es = (DtInfoWorkflow.ExtendedState) esAsObject;
		else
			throw new RuntimeException("Extended state information for DtInfo collection process could not be interpreted.");
		
		DtInfoCollectionStatus s = new DtInfoCollectionStatus();
		
		Object artifactAsObject = wsaa.getArtifact();
		DtInfoWorkflow.Artifact artifact = null;
		if (artifactAsObject != null)
			if (DtInfoWorkflow.Artifact.class.isInstance(artifactAsObject))
				artifact = (DtInfoWorkflow.Artifact) artifactAsObject;
			else
				throw new RuntimeException(
						  "DtInfo collection process received unexpected artifact type: "
						+ artifactAsObject.getClass().getSimpleName());
		
		// The data list is set before the progress checks, so it is empty rather than null when no
		// chunk arrived.
		s.setData(new ArrayOfbase64Binary());
		// The first matching rule sets progress, in this order: a delivered chunk, then
		// generating, then buffering, then cancellation, then error, then completion. For example,
		// a cancelled workflow that is still reading chunks reports BUFFERING, not CANCELED. If no
		// rule matches, progress stays unset.
		if (artifact != null && artifact.chunk != null) {
			s.setProgress(DtInfoCollectionProgress.DATA_AVAILABLE);
			s.getData().getBase64Binary().add(artifact.chunk);
		}
		else if (es.currentActivities.contains(DtInfoWorkflow.ExtendedState.Activity.GENERATING_DTINFO_FILE))
			s.setProgress(DtInfoCollectionProgress.GENERATING);
		else if (es.currentActivities.contains(DtInfoWorkflow.ExtendedState.Activity.READING_FILE_CHUNKS))
			s.setProgress(DtInfoCollectionProgress.BUFFERING);
		else if (ws.cancellation == Workflow.StateMachineEnums.Cancellation.HAS_BEEN_CANCELLED)
			s.setProgress(DtInfoCollectionProgress.CANCELED);
		else if (ws.health == Workflow.StateMachineEnums.Health.ERROR)
			s.setProgress(DtInfoCollectionProgress.ERROR);
		else if (ws.executionStage == Workflow.StateMachineEnums.ExecutionStage.DONE
				|| ws.executionStage == Workflow.StateMachineEnums.ExecutionStage.CLEANUP_WORK) {
			// The archive name is reported only at DONE or CLEANUP_WORK, and only when no earlier
			// rule matched.
			s.setProgress(DtInfoCollectionProgress.COMPLETE);
			s.setArchiveName(es.dtinfoFilename);
		}
			
		// The error message is copied whatever progress was chosen, so it can be null.
		s.setErrorMessage(wsaa.getStatus().errorMessage);
		
		return s;
	}
	
	public void cancelDtInfoCollection(
			Guid collectionId) throws IManagementServiceCancelDtInfoCollectionAccessLevelRequiredFaultFaultFaultMessage, IManagementServiceCancelDtInfoCollectionCommonFaultFaultFaultMessage {

		// UUID.fromString throws IllegalArgumentException for a value that is not a UUID string,
		// before the workflow system is contacted.
		UUID workflowId = UUID.fromString(collectionId.getValue());
		try {
			workflowSystem.cancelWorkflow(workflowId, DtInfoWorkflow.class);
		}
		catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's flag, so it is set again here.
			// Guava's propagate then wraps the checked exception in a RuntimeException.
			Thread.currentThread().interrupt();
			throw Throwables.propagate(e);
		}
		catch (ExecutionException e) {
			throw Throwables.propagate(e);
		}
	}

	public DtInfoCollectionStatus getDtInfoCollectionStatus(
			Guid collectionId) throws IManagementServiceGetDtInfoCollectionStatusAccessLevelRequiredFaultFaultFaultMessage, IManagementServiceGetDtInfoCollectionStatusCommonFaultFaultFaultMessage {

		UUID workflowId = UUID.fromString(collectionId.getValue());
		
		WorkflowStatusAndArtifact wsaa = null;
		try {
			// The returned pair goes straight to the converter, which throws if the pair lacks a
			// status or a usable extended state.
			wsaa = workflowSystem.consumeNextArtifact(workflowId, DtInfoWorkflow.class);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw Throwables.propagate(e);
		} catch (ExecutionException e) {
			throw Throwables.propagate(e);
		}
		
		DtInfoCollectionStatus result = convertToDtInfoCollectionStatus(wsaa);
		return result;
	}

	public ArrayOfguid listActiveDtInfoCollections() throws IManagementServiceListActiveDtInfoCollectionsAccessLevelRequiredFaultFaultFaultMessage, IManagementServiceListActiveDtInfoCollectionsCommonFaultFaultFaultMessage {

		return null;
	}

	public Guid collectDtInfo() throws IManagementServiceCollectDtInfoAccessLevelRequiredFaultFaultFaultMessage, IManagementServiceCollectDtInfoCommonFaultFaultFaultMessage {
		
        // The id is read from this same object after submit, so the caller gets the id of the
        // workflow that was submitted.
        Workflow w = new DtInfoWorkflow();

        try {
			workflowSystem.submit(w);
		}
		catch (Exception e) {
		    // propagate always throws, so no id is returned on failure. Checked exceptions are
		    // wrapped in RuntimeException and unchecked ones are rethrown unchanged.
		    Throwables.propagate(e);
		}
		
        return convertToGuid(w.getId());
	}
}
