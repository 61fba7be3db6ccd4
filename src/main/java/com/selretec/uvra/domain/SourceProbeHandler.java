package com.selretec.uvra.domain;

import com.doubletake.common.contract.managmentservice.IManagementService;
import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetConnectionArgumentFaultFaultFaultMessage;
import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetConnectionCommonFaultFaultFaultMessage;
import com.selretec.common.utils.ThrowableHelpers;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.common.utils.job.ProductInfoLowLevelStates;
import com.selretec.job.domain.Event;
import com.selretec.job.domain.EventTuple;
import com.selretec.job.domain.ProductInfoExtensions;
import com.selretec.job.states.JobStateDriver;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.UvraIScsiJob;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.List;

import javax.xml.ws.WebServiceException;

import org.apache.commons.lang.NullArgumentException;
import org.apache.cxf.binding.soap.SoapFault;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ProductVersion;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStatus;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

/**
 * Static helpers that probe the source engine and its connection, turning each result or exception
 * into the EventTuple the job state machine acts on.
 */
public class SourceProbeHandler {

	/**
	 * Checks to see if we can contact the source engine
	 * @param innerJob the job whose source is checked
	 * @return the event describing the source engine status
	 */
	static EventTuple checkSourceEngineStatus(UvraIScsiJob innerJob) {
		ProductInfo productInfo = null;

		IManagementService sourceManagementService = innerJob.getSourceManagementService();
		try {
			// Reaching the management service but getting no activation status means the service
			// is up while its engine is not. This returns before any low-level state is touched.
			productInfo = sourceManagementService.getProductInfo();
			if (productInfo.getActivationStatus() == null)
				return new EventTuple(Event.SourceManagementServiceNotAbleToContactEngine);
		} catch (WebServiceException webEx) {
			// WebServiceException is caught ahead of Throwable so transport failures can be split
			// into more specific events.
			return getReasonForWebException(webEx);
		} catch (Throwable e) {
			return new EventTuple(Event.ExceptionGettingProductInfo, e);
		}

		// if no exceptions were thrown then we know the source can be contacted
		innerJob.getStateDriver().removeJobLevelExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateSourceManagementServiceOffline.toString());
		// The offline states are cleared only after getProductInfo has answered, which proves both
		// services are reachable.
		innerJob.getStateDriver().removeJobLevelExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateSourceEngineServiceOffline.toString());

		// update all the source related product info low level states
		ArrayOfExtendedLowLevelState productInfoLowLevelStates = ProductInfoExtensions.ToLowLevelStates(productInfo, productInfo.getMachineName(),
				ProductInfoExtensions.Machine.source);
		// States are refreshed before the license check so that an activation error is still
		// recorded on the job when the method returns SourceLicenseIsInvalid.
		updateLowLevelStates(innerJob.getStateDriver(), productInfoLowLevelStates, ProductInfoExtensions.Machine.source);

		// if the activation status is error, we cannot continue
		if (isActivationCodeError(productInfoLowLevelStates.getExtendedLowLevelState()))
			return new EventTuple(Event.SourceLicenseIsInvalid);

		// Editing is turned off for sources older than 7.0 SP1. For example, 6.x and 7.0 SP0 are
		// blocked, while 7.0 SP1 and 7.1 are not. Nothing here sets it back to true.
		ProductVersion productVersion = productInfo.getVersion();
		if (productVersion.getMajor() < 7)
			innerJob.getJobInfo().getStatus().setCanEdit(false);

		if (productVersion.getMajor() == 7 && productVersion.getMinor() == 0 && productVersion.getServicePack() < 1)
			innerJob.getJobInfo().getStatus().setCanEdit(false);

		return new EventTuple(Event.SourceEngineIsUpWithValidActivationCode);
	}

	/**
	 * Check if there are any activation code errors in the incoming list of states
	 *
	 * @param extendedLowLevelStateList the low level states to check the activation code against
	 * @return true if they are, false otherwise
	 */
	private static boolean isActivationCodeError(List<ExtendedLowLevelState> extendedLowLevelStateList) {
		// Any ERROR health counts as an activation error. An empty list gives false. Every state
		// must carry a non-null health.
		for (ExtendedLowLevelState extendedLowLevelState : extendedLowLevelStateList) {
			if (extendedLowLevelState.getHealth().equals(Health.ERROR))
				return true;
		}

		return false;
	}

	/**
	 * Update the job's product low level states to match the new low level states received
	 *
	 * @param jobStateDriver the state driver of the job
	 * @param productInfoLowLevelStates the new states
	 * @param machineName the machine the states are coming from (source or target)
	 */
	private static void updateLowLevelStates(JobStateDriver jobStateDriver, ArrayOfExtendedLowLevelState productInfoLowLevelStates, ProductInfoExtensions.Machine machineName) {
		List<ExtendedLowLevelState> extendedLowLevelStateList = productInfoLowLevelStates.getExtendedLowLevelState();

		// For each known product state id, every received state with that id is added. If none
		// match, the id is removed. Received ids outside the known set are ignored.
		for (ProductInfoLowLevelStates productInfoLowLevelState : ProductInfoLowLevelStates.values()) {
			boolean found = false;
			for (ExtendedLowLevelState extendedLowLevelState : extendedLowLevelStateList) {
				if (productInfoLowLevelState.toString().equals(extendedLowLevelState.getMessageId())) {
					jobStateDriver.addProductExtendedLowLevelState(extendedLowLevelState, machineName);
					found = true;
				}
			}
			if (!found)
				jobStateDriver.removeProductExtendedLowLevelState(productInfoLowLevelState.toString(), machineName);
		}
	}

	/**
	 * Determine the correct event to return for the given exception
	 * @param e exception we got from trying to contact the source
	 * @return the event that corresponds to the exception.
	 */
	private static EventTuple getReasonForWebException(WebServiceException e){
		// The tests run in this order and the first match wins.
		if (ThrowableHelpers.recursiveHas(e, ConnectException.class)) {
            return new EventTuple(Event.SourceUnpluggedOrRebooting, e);
        } else if (ThrowableHelpers.recursiveHas(e, NoRouteToHostException.class)) {
            return new EventTuple(Event.SourceManagementUnableToContact, e);
        } else if (ThrowableHelpers.recursiveHas(e, SoapFault.class)) {
			return new EventTuple(Event.SourceManagementServiceNotAbleToContactEngine, e);
		} else {
            return new EventTuple(Event.ExceptionGettingProductInfo, e);
        }
	}

	/**
	 * Obtain the ConnectionInfo object for this job
	 * @param innerJob the job whose connection is probed
	 * @return the event describing the connection status
	 */
	static EventTuple probeSourceAndConnection(UvraIScsiJob innerJob) {

        ConnectionIdentifiers currentCI = null;
		try{
			// Getting the identifiers may itself contact the source, so its web failures map to
			// the same events as the product info probe.
			currentCI = innerJob.getConnectionIdentifiersProbingIfNotValid();
			if (!currentCI.hasValidConnectionGuid())
				return new EventTuple(Event.ConnectionGuidNotFound,
						new NullArgumentException("Connection Guid"));
        } catch (WebServiceException webEx) {
            return getReasonForWebException(webEx);
        } catch(Throwable e){
            return new EventTuple(Event.ExceptionGettingConnectionGuid, e);
        }

		EventTuple result = null;
		try {
			CoreEngine srcCoreEngine = innerJob.getSourceCoreEngine();

			ConnectionInfo connectionInfo =
					srcCoreEngine.getConnection( currentCI.getConnectionGuid() );

			if ( connectionInfo == null )
				result = new EventTuple(Event.ConnectionInfoNotFound);
			else{
				result = new EventTuple(Event.ConnectionInfoSuccessful, connectionInfo);
				// A successful lookup can still be replaced by TargetUnrecoverableError.
				result = checkTargetStatus(result);
			}
		} catch (CoreEngineGetConnectionCommonFaultFaultFaultMessage comEx) {
			result = new EventTuple(Event.ExceptionGettingConnectionInfo,comEx);
		} catch (CoreEngineGetConnectionArgumentFaultFaultFaultMessage argEx) {
			result = new EventTuple(Event.ConnectionInfoException_WhileRecovering,argEx);
		} catch (NullArgumentException nullArgEx){
			result = new EventTuple(Event.ExceptionGettingConnectionInfo,nullArgEx);
        } catch (WebServiceException webEx) {
            // Web failures return at once. Every other exception becomes the result.
            return getReasonForWebException(webEx);
        } catch(Throwable e){
			result = new EventTuple(Event.ExceptionGettingConnectionInfo,e);
        }

		return result;
	}

	static boolean isConnectionInfoPopulated( ConnectionInfo connectionInfo )
	{
		return ( null != connectionInfo );
	}


	/**
	 * A success result from getConnection can become TargetUnrecoverableError.
	 * result.connectionInfo must be non-null. A null status or target state leaves result
	 * unchanged.
	 */
	static EventTuple checkTargetStatus( EventTuple result )
	{
		ConnectionStatus status;
		TargetStates trgStates;

		while ( null != (status = result.connectionInfo.getStatus() ) &&
				null != (trgStates = status.getTargetState() ) )
		{
			// This is a substring test, so any target state value containing this text matches.
			if ( trgStates.getValue().contains("UnrecoverableError") )
			{
				result = new EventTuple(Event.TargetUnrecoverableError,result.connectionInfo);
				// The loop body runs at most once, so the loop acts as a guarded if.
				break;
			}

			// if we get to here everything is fine so we don't need to do anything
			break;
		}

		return result;
	}

    /**
     * Obtain the ConnectionInfo object for this job
     * @param innerJob the job whose connection is checked
     * @return the event describing the connection status
     */
    public static EventTuple checkSourceConnectionStatus(UvraIScsiJob innerJob) {
        try{
            // Only a null guid is rejected here, and the target state is never checked.
            if (null == innerJob.getConnectionIdentifiersProbingIfNotValid().getConnectionGuid())
                return new EventTuple(Event.ConnectionGuidNotFound, new NullArgumentException("Connection Guid"));
        } catch (WebServiceException webEx) {
            return getReasonForWebException(webEx);
        } catch(Throwable e){
            return new EventTuple(Event.ExceptionGettingConnectionGuid, e);
        }

        EventTuple result = null;
        try {
            CoreEngine srcCoreEngine = innerJob.getSourceCoreEngine();

            // The identifiers are fetched again here, so this guid comes from a second call.
            ConnectionInfo connectionInfo =
                    srcCoreEngine.getConnection(innerJob.getConnectionIdentifiersProbingIfNotValid().getConnectionGuid());

            if (connectionInfo == null){
                result = new EventTuple(Event.ConnectionInfoNotFound);
            }
            else{
                result = new EventTuple(Event.ConnectionInfoSuccessful, connectionInfo);
            }
        } catch (CoreEngineGetConnectionCommonFaultFaultFaultMessage comEx) {
            result = new EventTuple(Event.ExceptionGettingConnectionInfo,comEx);
        } catch (CoreEngineGetConnectionArgumentFaultFaultFaultMessage argEx) {
            result = new EventTuple(Event.ConnectionInfoException_WhileRecovering,argEx);
        } catch (NullArgumentException nullArgEx){
            result = new EventTuple(Event.ExceptionGettingConnectionInfo,nullArgEx);
        } catch (WebServiceException webEx) {
            return getReasonForWebException(webEx);
        } catch(Throwable e){
            result = new EventTuple(Event.ExceptionGettingConnectionInfo,e);
        }

        return result;
    }
}
