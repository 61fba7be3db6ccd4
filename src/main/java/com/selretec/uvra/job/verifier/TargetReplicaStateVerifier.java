/*
 * Reports whether the target already holds connections returned by
 * JobConnectionProvider.getAllTargetSourceConnections for the "UVRA_" argument. With no
 * connections the step succeeds. If connections exist but none has its restore-required flag set,
 * the step warns, and the log states that the job will delete the existing connection. If at least
 * one connection is flagged, the step succeeds with a separate message key. computeInitialUpdate
 * and onRun share the message-key constants below.
 */
package com.selretec.uvra.job.verifier;

import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class TargetReplicaStateVerifier extends Verifier {
	private final String StatusInProgressKey = "TargetReplicaStateInProgress";
	private final String StatusSuccessKey = "TargetReplicaStateKeySuccess";
	/**
	 * Despite its name, this holds the warning key used when unflagged connections exist.
	 */
	private final String StatusConnnectionFound = "TargetReplicaStateKeyWarning";
	private final String StatusSuccessWithRestoreReqKey = "TargetReplicaStateKeyWithRestoreReqSuccess";
   private static Log log = LoggingManager.getStaticLogger(TargetReplicaStateVerifier.class);
	
	private JobConnectionProvider jobConnectionProvider;
	
	public TargetReplicaStateVerifier(
			VerificationActivity ownerActivity,
			JobConnectionProvider jobConnectionProvider) {
		super(ownerActivity);
		this.jobConnectionProvider = jobConnectionProvider;
	}

	@Override
	protected void onRun(VerificationStep vstep) throws Exception {
		vstep.setProgress(25);
		getOwnerActivity().updateVerificationStep(vstep);
		
		// Nothing in onRun catches exceptions, so a failure here propagates and no 100% update is
		// sent.
		List<ConnectionInfo> allTargetConnections = jobConnectionProvider.getAllTargetSourceConnections("UVRA_");

		if (allTargetConnections.isEmpty()) {
			vstep.setStatus(VerificationStatus.SUCCESS);
			vstep.setMessageKey(StatusSuccessKey);
		} else if (getConnectionsWithRestoreRequiredSet(allTargetConnections).isEmpty()){
			log.warn("There is an existing connection between the source and target. This job will delete that connection.");
			vstep.setStatus(VerificationStatus.WARNING);
			vstep.setMessageKey(StatusConnnectionFound);
		} else {
			vstep.setStatus(VerificationStatus.SUCCESS);
			vstep.setMessageKey(StatusSuccessWithRestoreReqKey);				
		}
			
		vstep.setProgress(100);
		getOwnerActivity().updateVerificationStep(vstep);		
	}
	
	@Override
	public VerificationStep computeInitialUpdate() {
		VerificationStep vstep = new VerificationStep();
		vstep.setCanFix(false);
		vstep.setId("UvraTargetReplicaStateVerifier");
		vstep.setIndex(getStepNumber());
		vstep.setMessageFormatParameters(null);
		vstep.setMessageKey(StatusInProgressKey);
		vstep.setProgress(0);
		vstep.setStatus(VerificationStatus.IN_PROGRESS);
		vstep.setTitleKey("UvraTargetReplicaStateTitleKey");
		return vstep;
	}
	
	/**
	 * Filters with Guava Iterables.filter and copies the matches into a new ArrayList in input
	 * order, leaving the given list unchanged.
	 */
	public ArrayList<ConnectionInfo> getConnectionsWithRestoreRequiredSet(List<ConnectionInfo> connectionInfoList) throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage {
		// Despite its name, the predicate keeps the connections whose status reports restore
		// required.
		Predicate<ConnectionInfo> matchesName = new Predicate<ConnectionInfo>() {
			@Override
			public boolean apply(ConnectionInfo connInfo) {
				return connInfo.getStatus().isIsRestoreRequired();
			}		
		};	

		ArrayList<ConnectionInfo> connectionIfRestoreRequiredIsSet = Lists.newArrayList(Iterables.filter(connectionInfoList, matchesName));		
		return connectionIfRestoreRequiredIsSet;
	}

}
