package com.selretec.fullserver.domain;

import com.doubletake.common.contract.managmentservice.IManagementService;
import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetConnectionArgumentFaultFaultFaultMessage;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetConnectionCommonFaultFaultFaultMessage;
import com.selretec.common.utils.ThrowableHelpers;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.common.utils.job.ProductInfoLowLevelStates;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.domain.Event;
import com.selretec.job.domain.EventTuple;
import com.selretec.job.domain.ProductInfoExtensions;
import com.selretec.job.states.JobStateDriver;
import com.selretec.uvra.job.ConnectionIdentifiers;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.List;

import javax.xml.ws.WebServiceException;

import org.apache.commons.lang.NullArgumentException;
import org.apache.cxf.binding.soap.SoapFault;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ProductVersion;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStatus;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

/**
 * Static helpers that query the source engine and turn each outcome into an EventTuple for the
 * job's state machine. Failures are reported as events rather than thrown to the caller.
 */
public class FullServerSourceProbeHandler {

	static EventTuple checkSourceEngineStatus(FullServerJob job) {

		ProductInfo productInfo = null;

		// Gather product info data structure by querying the source
		IManagementService sourceManagementService = job.getSourceManagementService();
		try {
			productInfo = sourceManagementService.getProductInfo();
			// A reply without an activation status means the management service answered but could
			// not reach its engine. That is reported as such, not as a general failure.
			if(productInfo.getActivationStatus() == null)
			{
				return new EventTuple(Event.SourceManagementServiceNotAbleToContactEngine);
			}
		} catch (WebServiceException webEx) {
			// WebServiceException is caught ahead of Throwable so the wrapped cause can select a
			// more specific event.
			return getReasonForWebException(webEx);
		} catch (Throwable e) {
			return new EventTuple(Event.ExceptionGettingProductInfo, e);
		}

		// Remove Services Offline Low Level State
		job.getStateDriver().removeJobLevelExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateSourceManagementServiceOffline.toString());
		// The offline states are cleared only after a successful product-info read. Every early
		// return above leaves them in place.
		job.getStateDriver().removeJobLevelExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateSourceEngineServiceOffline.toString());

		// Load low level states of the product info object and push these states to the states and events engine
		ArrayOfExtendedLowLevelState productInfoLowLevelStates = ProductInfoExtensions.ToLowLevelStates(productInfo, productInfo.getMachineName(), ProductInfoExtensions.Machine.source);
		// The states are pushed before the license check, so the state driver is updated even when
		// the method then reports an invalid license.
		updateLowLevelStates(job.getStateDriver(), productInfoLowLevelStates, ProductInfoExtensions.Machine.source);

		// Check to see if the update low level states reflects not having a
		// valid license
		if (isActivationCodeError(productInfoLowLevelStates.getExtendedLowLevelState())) {
			// Any low-level state with ERROR health ends up here, not only license-related ones.
			return new EventTuple(Event.SourceLicenseIsInvalid);
		}

		// Compare versions with supported versions
		ProductVersion productVersion = productInfo.getVersion();

		// Edit is only ever switched off here, never back on. Example: 6.x and 7.0 disable edits,
		// while 7.1 and 8.0 leave the flag as it was.
		if ( productVersion.getMajor() < 7 ) {
			// versions before 7 do not allow edits
			job.getJobInfo().getStatus().setCanEdit(false);
		}

		if ( productVersion.getMajor() == 7 && productVersion.getMinor() < 1 ) {
			// eg. for 7.0 images do not allow edits
			job.getJobInfo().getStatus().setCanEdit(false);
		}
		return new EventTuple(Event.SourceEngineIsUpWithValidActivationCode);
	}

	/**
	 * This read-only variant goes through the reverse address. It does not touch the state driver
	 * or the edit flag.
	 */
	static EventTuple checkSourceForReverse(FullServerJob job) {

		ProductInfo productInfo = null;

		// Gather product info data structure by querying the source
		IManagementService sourceManagementService = job.getSourceManagementServiceUsingReverseAddress();
		try {
			productInfo = sourceManagementService.getProductInfo();
			if(productInfo.getActivationStatus() == null)
			{
				return new EventTuple(Event.SourceManagementServiceNotAbleToContactEngine);
			}
		} catch (WebServiceException webEx) {
			return getReasonForWebException(webEx);
		} catch (Throwable e) {
			return new EventTuple(Event.ExceptionGettingProductInfo, e);
		}

		// Load low level states of the product info object
		ArrayOfExtendedLowLevelState productInfoLowLevelStates = ProductInfoExtensions.ToLowLevelStates(productInfo, productInfo.getMachineName(), ProductInfoExtensions.Machine.source);

		// Check to see if the low level states reflect not having a
		// valid license
		if (isActivationCodeError(productInfoLowLevelStates.getExtendedLowLevelState())) {
			return new EventTuple(Event.SourceLicenseIsInvalid);
		}
		return new EventTuple(Event.SourceEngineIsUpWithValidActivationCode);
	}

	/**
	 * Returns true on the first ERROR entry. An empty list gives false.
	 */
	private static boolean isActivationCodeError(List<ExtendedLowLevelState> extendedLowLevelStateList) {
		for (ExtendedLowLevelState extendedLowLevelState : extendedLowLevelStateList) {
			if (extendedLowLevelState.getHealth().equals(Health.ERROR)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every known ProductInfoLowLevelStates value ends up either added or removed. Entries whose
	 * message id matches no known value are ignored, and duplicate matches are each added.
	 */
	private static void updateLowLevelStates(JobStateDriver jobStateDriver, ArrayOfExtendedLowLevelState productInfoLowLevelStates, ProductInfoExtensions.Machine machineName) {
		List<ExtendedLowLevelState> extendedLowLevelStateList = productInfoLowLevelStates.getExtendedLowLevelState();

		// For each ProductInfoLowLevelStates, update the state driver with the
		// state if the extendedLowLevelStateList contains it,
		// else remove it.
		for (ProductInfoLowLevelStates productInfoLowLevelState : ProductInfoLowLevelStates.values()) {

			boolean found = false;
			// For each ExtendedLowLevelState, compare the known productInfoLowLevelState
			// to its messageId.
			for (ExtendedLowLevelState extendedLowLevelState : extendedLowLevelStateList) {
				if (productInfoLowLevelState.toString().equals(extendedLowLevelState.getMessageId())) {
					jobStateDriver.addProductExtendedLowLevelState(extendedLowLevelState, machineName);
					found = true;
				}

			}

			// Didn't find the productInfoLowLevelState in the list, so remove
			// it.
			if (!found) {
				jobStateDriver.removeProductExtendedLowLevelState(productInfoLowLevelState.toString(), machineName);
			}
		}
	}

	/**
	 * Order matters. A cause chain holding both a ConnectException and a SoapFault is reported as
	 * SourceUnpluggedOrRebooting.
	 */
	private static EventTuple getReasonForWebException(WebServiceException e) {

		// Checked for wrapped ConnectException (engine most likely down
		// or rebooting)
		if (ThrowableHelpers.recursiveHas(e, ConnectException.class)) {
			return new EventTuple(Event.SourceUnpluggedOrRebooting, e);
		}

		// The source server is not reachable at the address currently on record.
		if (ThrowableHelpers.recursiveHas(e, NoRouteToHostException.class)) {
			return new EventTuple(Event.SourceManagementUnableToContact, e);
		}

		// A wrapped SoapFault means the management service could not reach
		// the engine
		if (ThrowableHelpers.recursiveHas(e, SoapFault.class)) {
			return new EventTuple(Event.SourceManagementServiceNotAbleToContactEngine, e);
		}

		return new EventTuple(Event.ExceptionGettingProductInfo, e);

	}

	static EventTuple probeSourceAndConnection(FullServerJob job) {

		ConnectionIdentifiers currentCI = null;

		try {
			// This may probe to refresh the identifiers, so it can raise web-service errors as
			// well.
			currentCI = job.getConnectionIdentifiersProbingIfNotValid();
			if (!currentCI.hasValidConnectionGuid()) {
				return new EventTuple(Event.ConnectionGuidNotFound, new NullArgumentException("Connection Guid"));
			}
		} catch (WebServiceException webEx) {
			return getReasonForWebException(webEx);
		} catch (Throwable e) {
			return new EventTuple(Event.ExceptionGettingConnectionGuid, e);
		}

		EventTuple result = null;

		try {
			// Without CI, a connection info can never be found. Always make 
			// sure we have valid CI before we ask an engine

			CoreEngine srcCoreEngine = job.getSourceCoreEngine();
			// The guid is known to be valid at this point. An invalid guid has already returned
			// above.
			ConnectionInfo connectionInfo = srcCoreEngine.getConnection(currentCI.getConnectionGuid());

			if (connectionInfo == null) {
				result = new EventTuple(Event.ConnectionInfoNotFound);
			} else {
				// The target states are passed along with the connection info
				// to give more detail on the target state.
				ArrayOfTargetStateInfo targetStates = new ArrayOfTargetStateInfo();

				// Make a fresh call to GetTargetStates on the source engine.
				targetStates = srcCoreEngine.getTargetStates();

				result = new EventTuple(Event.ConnectionInfoSuccessful, connectionInfo, targetStates);

				// Check whether the target reports an unrecoverable error
				result = checkTargetStatus(result);

			}

		} catch (CoreEngineGetConnectionCommonFaultFaultFaultMessage comEx) {
			result = new EventTuple(Event.ExceptionGettingConnectionInfo, comEx);
		} catch (CoreEngineGetConnectionArgumentFaultFaultFaultMessage argEx) {
			// An argument fault from getConnection is reported as a recovery-time event, not as a
			// generic failure.
			result = new EventTuple(Event.ConnectionInfoException_WhileRecovering, argEx);
		} catch (NullArgumentException nullArgEx) {
			result = new EventTuple(Event.ExceptionGettingConnectionInfo, nullArgEx);
		} catch (WebServiceException webEx) {
			return getReasonForWebException(webEx);
		} catch (Throwable e) {
			result = new EventTuple(Event.ExceptionGettingConnectionInfo, e);
		}

		return result;
	}

	/* package */static boolean isConnectionInfoPopulated(ConnectionInfo connectionInfo) {
		// This is only a null check. Fields inside the info are not inspected.
		return null != connectionInfo;
	}

	/* package */static EventTuple checkTargetStatus(EventTuple result) {

		ConnectionStatus status;
		TargetStates trgStates;

		// The caller must supply a tuple with non-null connectionInfo. The match is by substring,
		// and the replacement tuple no longer carries target states.
		if (null != (status = result.connectionInfo.getStatus())
				&& null != (trgStates = status.getTargetState())
				&& trgStates.getValue().contains("UnrecoverableError")
		   ) {
			result = new EventTuple(Event.TargetUnrecoverableError, result.connectionInfo);
		}
		return result;
	}

	/**
	 * Lighter variant with no target states and no unrecoverable-error check. It tests the guid
	 * only for null and fetches the identifiers twice, so each fetch may probe again.
	 */
	public static EventTuple checkSourceConnectionStatus(FullServerJob job) {
		
		try {
			if (null == job.getConnectionIdentifiersProbingIfNotValid().getConnectionGuid()) {
				return new EventTuple(Event.ConnectionGuidNotFound, new NullArgumentException("Connection Guid"));
			}
		} catch (WebServiceException webEx) {
			return getReasonForWebException(webEx);
		} catch (Throwable e) {
			return new EventTuple(Event.ExceptionGettingConnectionGuid, e);
		}

		EventTuple result = null;

		try {
			// Without CI, a connection info can never be found. Always make 
			// sure we have valid CI before we ask an engine

			CoreEngine srcCoreEngine = job.getSourceCoreEngine();
			ConnectionInfo connectionInfo = srcCoreEngine.getConnection(job.getConnectionIdentifiersProbingIfNotValid().getConnectionGuid());

			if (connectionInfo == null) {
				result = new EventTuple(Event.ConnectionInfoNotFound);
			} else {
				result = new EventTuple(Event.ConnectionInfoSuccessful, connectionInfo);
			}
		} catch (CoreEngineGetConnectionCommonFaultFaultFaultMessage comEx) {
			result = new EventTuple(Event.ExceptionGettingConnectionInfo, comEx);
		} catch (CoreEngineGetConnectionArgumentFaultFaultFaultMessage argEx) {
			result = new EventTuple(Event.ConnectionInfoException_WhileRecovering, argEx);
		} catch (NullArgumentException nullArgEx) {
			result = new EventTuple(Event.ExceptionGettingConnectionInfo, nullArgEx);
		} catch (WebServiceException webEx) {
			return getReasonForWebException(webEx);
		} catch (Throwable e) {
			result = new EventTuple(Event.ExceptionGettingConnectionInfo, e);
		}

		return result;
	}

}
