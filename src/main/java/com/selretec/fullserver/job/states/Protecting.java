/*
 * Job state for a full-server job that is protecting. It works out health and high-level state
 * from the forward (protection) and reverse (backup) connection statistics, builds the extended
 * low-level state list and hands it to the job's state driver, and decides which operations are
 * allowed. hasConnectionStats gates most reads: without a usable managed connection id, health is
 * WARNING and the forward state is Starting. Working out the reverse state has side effects: once
 * the backup connection reports Protecting, it deletes that connection, updates the persisted
 * state and saves the job. currentHighLevelState is rewritten by the calculateHighLevelState
 * overloads and checked by canStop, canPause and canStart.
 */
package com.selretec.fullserver.job.states;

import com.google.common.collect.Lists;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.states.CoreConnectionDetailsFactory;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.TargetStatesFlags;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.states.HealthExtensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionDetails;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatistics;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;

public class Protecting extends JobStateBase {

	/**
	 * Health rules for connection details; calculateHealth consults it only when the source is
	 * available, and setHealthExtensions can replace it.
	 */
	private HealthExtensions health = new HealthExtensions();
	private CoreConnectionDetailsFactory coreConnectionDetailsFactory = new CoreConnectionDetailsFactory();
	/**
	 * Starts as Protecting and is overwritten on each calculateHighLevelState call; the can*
	 * methods require it to be non-null before looking at statistics.
	 */
	private HighLevelState currentHighLevelState = HighLevelState.Protecting;
	
	public Protecting(FullServerJob job) {
		super(job);
	}
	
	@Override
	public void injectHealthIntoJobStatus(JobStatus status){
		status.setHealth(extractHealth());
	}
	
	/**
	 * Forward health is computed first, and reverse health overrides it unless the reverse health
	 * is OK. For example, forward WARNING with reverse OK gives WARNING, and forward OK with
	 * reverse ERROR gives ERROR. A NullPointerException anywhere in the statistics chain yields
	 * UNKNOWN.
	 */
	private Health extractHealth(){
		try{
			
			if(hasConnectionStats()){
				CoreConnectionDetails coreConnectionDetails = ((FullServerJob)this.getJob()).getStatistics().getFullServerJobDetails().getProtectionConnectionDetails();
				Health protectionConnectionHealth = calculateHealth(coreConnectionDetails);
				CoreConnectionDetails reverseConnectionDetails = ((FullServerJob)this.getJob()).getStatistics().getFullServerJobDetails().getBackupConnectionDetails();
				if(reverseConnectionDetails==null){
					return protectionConnectionHealth;
				}
				Health reverseConnectionHealth = calculateHealth(reverseConnectionDetails);
				// When the reverse health is not OK it wins outright, even over a forward ERROR:
				// forward ERROR with reverse WARNING returns WARNING.
				if(reverseConnectionHealth.equals(Health.OK)){
					return protectionConnectionHealth;
				}
				return reverseConnectionHealth;
				
							}else{
				return Health.WARNING;
				
			}
			
		}catch(NullPointerException nullEx){
			return Health.UNKNOWN;
		}
	}
	
	@Override
	public void injectHighLevelStateIntoJobStatus(JobStatus status){
		// The reverse state is computed first, and that call may delete the reverse connection and
		// save the job. Forward Protecting with reverse Protecting gives Protecting. Forward
		// Protecting with any other reverse state (such as Starting when the backup source is
		// unavailable) gives Mirroring. Any other forward state is used as is.
		HighLevelState reverseHighLevelState = reverseHighLevelState(status);
		HighLevelState forwardHighLevelState = forwardHighLevelState(status);
		if(forwardHighLevelState.equals(HighLevelState.Protecting)){
			if(reverseHighLevelState.equals(HighLevelState.Protecting)){
				status.setHighLevelState(HighLevelState.Protecting.toString());
			}else{
				status.setHighLevelState(HighLevelState.Mirroring.toString());
			}

		}else{
			status.setHighLevelState(forwardHighLevelState.toString());
		}
	}
	
	@Override
	public void injectExtendedLowLevelStateIntoJobStatus(JobStatus jobStatus) {
		// Starts as an empty array so that the finally block still has a list to push if an
		// exception hits before the factory call.
		ArrayOfExtendedLowLevelState arrayOfExtendedLowLevelState = new ArrayOfExtendedLowLevelState();
		
		// Any exception, including unboxing a null permillage, is swallowed here; the finally
		// block then publishes whatever entries were collected up to that point.
		try {
			
			CoreConnectionDetails coreConnectionDetails = ((FullServerJob)this.getJob()).getStatistics().getFullServerJobDetails().getProtectionConnectionDetails();
			arrayOfExtendedLowLevelState = coreConnectionDetailsFactory.ToLowLevelStates(coreConnectionDetails);
			
			FullServerJob fullServerJob = (FullServerJob)this.getJob();
			// Reverse entries are added only when the backup-connection option is on, the reverse
			// identifiers hold a valid connection guid, and backup details exist.
			if(fullServerJob.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()){

				ConnectionIdentifiers ci = fullServerJob.getReverseConnectionIdentifiersProbingNotValid();
				if(ci.hasValidConnectionGuid()){
					
					CoreConnectionDetails backupConnectionDetails = fullServerJob.getStatistics().getFullServerJobDetails().getBackupConnectionDetails();
					if(backupConnectionDetails!=null){
						ArrayOfExtendedLowLevelState arrayOfExtendedLowLevelStateForReverse = coreConnectionDetailsFactory.ToLowLevelStates(backupConnectionDetails);
						ExtendedLowLevelState reverseConnectionPercentLLS = new ExtendedLowLevelState();
						reverseConnectionPercentLLS.setHealth(Health.WARNING);
						ArrayOfstring messageParamters = new ArrayOfstring();
						Short permilliage = backupConnectionDetails.getMirrorPermillage();
						// permillage to percent
						long percent = permilliage / 10;
						messageParamters.getString().add(String.valueOf(percent));
						reverseConnectionPercentLLS.setMessageIdFormatParameters(messageParamters);		
					
						if (percent != 100) {
							reverseConnectionPercentLLS.setMessageId(LowLevelStateMessageId.LowLevelStateReverseProtectionSynchronizingNotComplete.toString());							
						}else{
							reverseConnectionPercentLLS.setMessageId(LowLevelStateMessageId.LowLevelStateReverseProtectionSynchronizingComplete.toString());							
						}

						arrayOfExtendedLowLevelState.getExtendedLowLevelState().add(reverseConnectionPercentLLS);
						
						// The reverse factory entries are scanned by message id for the OpDropped
						// and Retrying flag names; each match adds one ERROR entry.
						if(connectionDroppedOp(arrayOfExtendedLowLevelStateForReverse)){
							ExtendedLowLevelState reverseConnectionOpDropped = new ExtendedLowLevelState();
							reverseConnectionOpDropped.setHealth(Health.ERROR);
							reverseConnectionOpDropped.setMessageId(LowLevelStateMessageId.LowLevelStateReverseProtectionOpDropped.toString());
							arrayOfExtendedLowLevelState.getExtendedLowLevelState().add(reverseConnectionOpDropped);
						}
						
						if(connectionRetryingOp(arrayOfExtendedLowLevelStateForReverse)){
							ExtendedLowLevelState reverseConnectionOpDropped = new ExtendedLowLevelState();
							reverseConnectionOpDropped.setHealth(Health.ERROR);
							reverseConnectionOpDropped.setMessageId(LowLevelStateMessageId.LowLevelStateReverseProtectionOpRetrying.toString());
							arrayOfExtendedLowLevelState.getExtendedLowLevelState().add(reverseConnectionOpDropped);
						}
				
						// Persist the backup connection's target state when it differs from the stored one
						TargetStates targetStates = new TargetStates();
						// The persisted backup target state is compared with the current flags so
						// that the job is saved only when they differ.
						TargetStates backupTargetState = ((FullServerJob) this.getJob()).getInfo().getJobInfo().getJobPersistedState().getFullServerPersistedState().getBackupTargetState();
						
						// With nothing persisted, the comparison is made against an empty list, so
						// an empty current flag set causes no save.
						List<String> backupConnectionTargetState = Lists.newArrayList();
						if(backupTargetState!=null){
						 backupConnectionTargetState = backupTargetState.getValue();
						}
						EnumSet<TargetStatesFlags> flagsSet = TargetStatesFlags.fromTargetStatesToSet(backupConnectionDetails.getTargetState());
						for (Iterator<TargetStatesFlags> targetStateIterator = flagsSet.iterator(); targetStateIterator.hasNext();) {
							targetStates.getValue().add(targetStateIterator.next().toString());
						}

						// The comparison ignores order. An empty flag set is persisted as null
						// rather than as an empty TargetStates.
						if(!equalLists(backupConnectionTargetState, targetStates.getValue())){
							if(!targetStates.getValue().isEmpty()){
								((FullServerJob) this.getJob()).getInfo().getJobInfo().getJobPersistedState().getFullServerPersistedState().setBackupTargetState(targetStates);
							}else{
								((FullServerJob) this.getJob()).getInfo().getJobInfo().getJobPersistedState().getFullServerPersistedState().setBackupTargetState(null);
							}
							((FullServerJob) this.getJob()).save();
						}
						
						
					}
				}
			}

		} catch (Exception e) {

		}finally{
			// The state driver's list is cleared and refilled from this call's entries, so entries
			// not produced this time disappear.
			removeIfNoLongerValid(arrayOfExtendedLowLevelState.getExtendedLowLevelState());
		}
		
	}
	
	/**
	 * Null-safe, order-insensitive comparison that counts duplicates. ["A","B"] and ["B","A"] are
	 * equal, but ["A","A","B"] and ["A","B","B"] are not, because their sorted copies differ.
	 */
	public boolean equalLists(List<String> one, List<String> two){ 
	     if (one == null && two == null){
	        return true;
	     }

	     if((one == null && two != null) 
	      || one != null && two == null
	      || one.size() != two.size()){
	         return false;
	     }

	     //to avoid messing the order of the lists we will use a copy
	     one = new ArrayList<String>(one); 
	     two = new ArrayList<String>(two);   

	     Collections.sort(one);
	     Collections.sort(two);      
	     return one.equals(two);
	}
	
	private boolean connectionRetryingOp(
			ArrayOfExtendedLowLevelState arrayOfExtendedLowLevelStateForReverse) {
		for(ExtendedLowLevelState extendedLowLevel : arrayOfExtendedLowLevelStateForReverse.getExtendedLowLevelState()){
			// A null message id throws here; in injectExtendedLowLevelStateIntoJobStatus that is
			// caught and ends the reverse handling.
			if(extendedLowLevel.getMessageId().equals(TargetStatesFlags.Retrying.toString())){
				return true;
			}
		}
		return false;
	}

	private boolean connectionDroppedOp(
			ArrayOfExtendedLowLevelState arrayOfExtendedLowLevelStateForReverse) {
		for(ExtendedLowLevelState extendedLowLevel : arrayOfExtendedLowLevelStateForReverse.getExtendedLowLevelState()){
			if(extendedLowLevel.getMessageId().equals(TargetStatesFlags.OpDropped.toString())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the driver's corresponding low-level list wholesale instead of merging, so the
	 * order of the given list is kept.
	 */
	private void removeIfNoLongerValid(List<ExtendedLowLevelState> extendedLowLevelStateList){
		
		((FullServerJob)this.getJob()).getStateDriver().getLowLevelCorrespondingToState().clear();
		
		for (ExtendedLowLevelState extendedLowLevelState : extendedLowLevelStateList){
			
			((FullServerJob)this.getJob()).getStateDriver().appendExtendedLowLevelState(extendedLowLevelState);
	
		}
		
	}


	@Override
	public boolean canStop() { 	
		
		// Stopping is refused only while statistics or their core connection details are missing;
		// otherwise it is always allowed.
		if (null!=currentHighLevelState && (null==((FullServerJob)this.getJob()).getStatistics() || null==((FullServerJob)this.getJob()).getStatistics().getCoreConnectionDetails())){
			return false;
		}
		else
		{
			return true;
		
		}
	}
	@Override
	public boolean canEdit() {
		return true;
	}
	@Override
	public boolean canDelete() {
		return true;
	}
	@Override
	public boolean canFailover() {
		return true;
	}
	@Override
	public boolean canPause() {
		// Pausing needs statistics with core connection details, and is allowed only while
		// transmission is not already paused.
		if(null != currentHighLevelState && null!=((FullServerJob)this.getJob()).getStatistics() && null!=((FullServerJob)this.getJob()).getStatistics().getCoreConnectionDetails()){
			return !CoreConnectionDetailsFactory.IsTransmissionPaused(((FullServerJob)this.getJob()).getStatistics().getCoreConnectionDetails());	
		}
		return false;
	}
	@Override
	public boolean canStart() {
		// Without statistics, starting is refused. Otherwise it is the inverse of canPause, so
		// start is allowed only while transmission is paused.
		if(null != currentHighLevelState && (null==((FullServerJob)this.getJob()).getStatistics() || null==((FullServerJob)this.getJob()).getStatistics().getCoreConnectionDetails())){
			return false;
		}
		return !canPause();
	}
	
	/**
	 * An unavailable source is ERROR no matter what the health rules would say.
	 */
	private Health calculateHealth(CoreConnectionDetails coreConnectionDetails)
	{
		
		if(coreConnectionDetails.isSourceAvailable()){
			return health.getHealth(coreConnectionDetails);
		}else{
			return Health.ERROR;
		}
	}
	
	/**
	 * Same rule as the single-argument overload, but it also writes the resulting state into the
	 * given status.
	 */
	void calculateHighLevelState(JobStatus status, CoreConnectionDetails coreConnectionDetails){		
		
		if(coreConnectionDetails.isSourceAvailable()){
			
			currentHighLevelState = coreConnectionDetailsFactory.toHighLevelState(coreConnectionDetails);
			status.setHighLevelState(currentHighLevelState.toString());
		}
		else
		{
			currentHighLevelState = HighLevelState.Protecting;
			status.setHighLevelState(HighLevelState.Protecting.toString());
		}		
	}

	/**
	 * If the reverse connection reports Protecting and its identifiers hold a valid guid, the
	 * identifiers are cleared before the delete, so they stay cleared even if the delete fails (a
	 * failed delete is only logged). The persisted backup state is then marked as initial mirror
	 * complete, its id is nulled, and the job is saved. Unset identifiers throw a
	 * RuntimeException, which is not caught in this class.
	 */
	HighLevelState reverseHighLevelState(JobStatus status){
		
		if(hasConnectionStats()){
			CoreConnectionDetails coreConnectionDetails = ((FullServerJob)this.getJob()).getStatistics().getFullServerJobDetails().getBackupConnectionDetails();
			// Missing backup details count as Protecting, so the forward state alone decides the
			// combined state.
			if(coreConnectionDetails==null) return HighLevelState.Protecting;
			HighLevelState reverseConnectionHighLevelState = calculateReverseHighLevelState(coreConnectionDetails);
			if(reverseConnectionHighLevelState.equals(HighLevelState.Protecting)){
			
				FullServerJob job = (FullServerJob)this.getJob();
			
				ConnectionIdentifiers ci = job.getReverseConnectionIdentifiersProbingNotValid();
			
				if(!ci.hasBeenSet()){
					throw new RuntimeException("Unable to destroy connection from source to target because connection information could not be obtained from the source.");
				}
				if(ci.hasValidConnectionGuid()){
				
					job.getJobLog().info("Setting reverse identifiers as null");
					job.setConnectionIdentifiers(null, "target");
					try{
						job.getJobLog().info("Deleting reverse connection after completion");
						job.getDao().getLocalCoreEngine().deleteConnection(ci.getConnectionGuid(), true);					
					}catch(Exception e){
						job.getJobLog().info("Guid "+ ci.getConnectionGuid().getValue() + " was an invalid connection to delete.");
					}
					job.getJobLog().info("Setting that initial mirror of reverse connection is done");
					job.getInfo().getJobInfo().getJobPersistedState().getFullServerPersistedState().getBackupConnectionPersistedState().setInitialMirrorComplete(true);
					job.getJobLog().info("Setting NULL identifier for reverse connection");
					job.getInfo().getJobInfo().getJobPersistedState().getFullServerPersistedState().getBackupConnectionPersistedState().setId(null);
					job.save();
				}
			}
			
			return reverseConnectionHighLevelState;
		}else{
			return HighLevelState.Protecting;
		}
	}
	
	
	/**
	 * With no connection statistics, the forward state is Starting, which
	 * injectHighLevelStateIntoJobStatus passes through unchanged.
	 */
	HighLevelState forwardHighLevelState(JobStatus status){
		
		//forward
		if(hasConnectionStats()){
			CoreConnectionDetails coreConnectionDetails = ((FullServerJob)this.getJob()).getStatistics().getFullServerJobDetails().getProtectionConnectionDetails();
			return calculateHighLevelState(coreConnectionDetails);
		}else{
			return HighLevelState.Starting;
		}
		
	}

	
	/**
	 * Besides returning the state, this overload updates currentHighLevelState, which the can*
	 * methods check for null.
	 */
	HighLevelState calculateHighLevelState(CoreConnectionDetails coreConnectionDetails){		
		
		if(coreConnectionDetails.isSourceAvailable()){
			 currentHighLevelState = coreConnectionDetailsFactory.toHighLevelState(coreConnectionDetails);
			 return currentHighLevelState;
		}
		else
		{
			currentHighLevelState = HighLevelState.Protecting;
			 return HighLevelState.Protecting;
		}		
	}
	
	/**
	 * Unlike the forward calculation, an unavailable source here gives Starting, which turns a
	 * forward Protecting into Mirroring.
	 */
	HighLevelState calculateReverseHighLevelState(CoreConnectionDetails coreConnectionDetails){		
		
		if(coreConnectionDetails.isSourceAvailable()){
			return coreConnectionDetailsFactory.toHighLevelState(coreConnectionDetails);
		}
		else
		{

			return HighLevelState.Starting;
		}		
	}
	
	/**
	 * Only the statistics' own core connection details and managed id are checked here; the
	 * full-server job details that callers read next are not checked.
	 */
	boolean hasConnectionStats(){
		final String GUID_EMPTY = "00000000-0000-0000-0000-000000000000";
		CoreConnectionDetails coreConnectionDetails = null;		
					
		JobStatistics stats = ((FullServerJob)this.getJob()).getStatistics();
		if(null == stats){
			return false;
		}
		
		coreConnectionDetails = stats.getCoreConnectionDetails();
		if(coreConnectionDetails == null)
			return false;

		if(null == coreConnectionDetails.getManagedConnectionId()){
			return false;
		}else{
			String guidString = coreConnectionDetails.getManagedConnectionId().getValue();	
			// A null, empty or GUID_EMPTY id all count as having no connection statistics.
			if(guidString == null || guidString.isEmpty() || guidString.equals(GUID_EMPTY)){
				return false;
			}else{
				return true;
			}
		}
	}

	@Override
	public Health getHealth(){
			return extractHealth();
	}

	@Override
	public String getHighLevelState(){
		// Reports the forward connection's state only, without combining it with the reverse
		// connection. Without statistics it falls back to the high-level state stored in the job
		// info's status.
		if(hasConnectionStats()){

			CoreConnectionDetails coreConnectionDetails = ((FullServerJob)this.getJob()).getStatistics().getFullServerJobDetails().getProtectionConnectionDetails();
			return calculateHighLevelState(coreConnectionDetails).toString();
		}
		else
		{			
			return this.getJob().getInfo().getJobInfo().getStatus().getHighLevelState();
		}		
	}
		
	/**
	 * Replaces the health rules used by calculateHealth.
	 */
	public void setHealthExtensions(HealthExtensions healthExtensions){
		this.health = healthExtensions;
	}

	/**
	 * Replaces the factory used for the low-level and high-level state conversions.
	 */
	public void setCoreConnectionDetailsFactory(CoreConnectionDetailsFactory coreConnDetailsFactory){
		this.coreConnectionDetailsFactory = coreConnDetailsFactory;
	}
}
