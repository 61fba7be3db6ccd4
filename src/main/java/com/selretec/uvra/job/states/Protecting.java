/*
 * Job state for an active connection that derives health, high-level state, low-level states and
 * allowed actions from the job's latest statistics and their core connection details. The inject
 * methods fill a JobStatus. calculateHighLevelState records the mapped state in
 * currentHighLevelState, and hasConnectionStats guards the health and high-level calculations
 * against missing statistics.
 */
package com.selretec.uvra.job.states;

import com.selretec.job.states.CoreConnectionDetailsFactory;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.UvraIScsiJob;

import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionDetails;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatistics;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;

public class Protecting extends JobStateBase {

	private HealthExtensions health = new HealthExtensions();
	private CoreConnectionDetailsFactory coreConnectionDetailsFactory = new CoreConnectionDetailsFactory();
	private HighLevelState currentHighLevelState = HighLevelState.Protecting;
	public Protecting(UvraIScsiJob job) {
		super(job);
	}

	@Override
	public void injectHealthIntoJobStatus(JobStatus status) {
		status.setHealth(extractHealth());
	}

	/**
	 * Health is WARNING without usable connection stats, ERROR when the source is unavailable, and
	 * otherwise computed by HealthExtensions; a NullPointerException anywhere in this chain yields
	 * UNKNOWN.
	 */
	public Health extractHealth() {
		try {
		if( hasConnectionStats() ) {
			CoreConnectionDetails coreConnectionDetails = 
					((UvraIScsiJob)getJob()).getStatistics().getCoreConnectionDetails();
			
			if( coreConnectionDetails.isSourceAvailable() ) {
				return health.getHealth(coreConnectionDetails);
			} else {
				return Health.ERROR;
			}
		} else {
			return Health.WARNING;
		}
		}
		catch(NullPointerException nullEx) {
			return Health.UNKNOWN;
		}
	}
	
	@Override
	public void injectHighLevelStateIntoJobStatus(JobStatus status) {
		// Without connection stats the status shows Protecting, and currentHighLevelState keeps
		// its previous value.
		if( hasConnectionStats() ) {
			CoreConnectionDetails coreConnectionDetails = 
					((UvraIScsiJob)getJob()).getStatistics().getCoreConnectionDetails();
			calculateHighLevelState(status, coreConnectionDetails);
		} else {
			status.setHighLevelState(HighLevelState.Protecting.toString());
		}
	}
	
	@Override 
	public void injectExtendedLowLevelStateIntoJobStatus(JobStatus jobStatus) {
		ArrayOfExtendedLowLevelState arrayOfExtendedLowLevelState = new ArrayOfExtendedLowLevelState();
		// If reading the statistics or mapping them throws, the catch returns, but the finally
		// block still runs with the initial unfilled array, so the driver's low-level list is
		// cleared and nothing new is appended.
		try{
			CoreConnectionDetails coreConnectionDetails = ((UvraIScsiJob)getJob()).getStatistics().getCoreConnectionDetails();
			arrayOfExtendedLowLevelState = coreConnectionDetailsFactory.ToLowLevelStates(coreConnectionDetails);
		}
		catch (Exception e) {
			return;
		}
		finally{
			removeIfNoLongerValid(arrayOfExtendedLowLevelState.getExtendedLowLevelState());
		}

	}

	/**
	 * This replaces rather than merges: the driver's list is cleared first, so low-level states
	 * absent from the latest details disappear.
	 */
	private void removeIfNoLongerValid(List<ExtendedLowLevelState> extendedLowLevelStateList) {
		((UvraIScsiJob)getJob()).getStateDriver().getLowLevelCorrespondingToState().clear();
		for(ExtendedLowLevelState extendedLowLevelState: extendedLowLevelStateList){
			((UvraIScsiJob)getJob()).getStateDriver().appendExtendedLowLevelState(extendedLowLevelState);
		}
	}

	@Override
	public boolean canStop() {
		// Stopping is refused while the statistics or their connection details are missing; the
		// currentHighLevelState check skips this only when that field is null.
		if (null != currentHighLevelState){
			if( null == ((UvraIScsiJob)getJob()).getStatistics() || null == ((UvraIScsiJob)getJob()).getStatistics().getCoreConnectionDetails() ) {
				return false;
			}
		}
		return true;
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
		if (null != currentHighLevelState){
			// Pausing is allowed only when details exist and the factory reports that transmission
			// is not already paused.
			if( null != ((UvraIScsiJob)getJob()).getStatistics() && null != ((UvraIScsiJob)getJob()).getStatistics().getCoreConnectionDetails() ) {
				return !CoreConnectionDetailsFactory.IsTransmissionPaused(((UvraIScsiJob)getJob()).getStatistics().getCoreConnectionDetails());
			}
		}
		return false;		
	}
	
	@Override
	public boolean canStart() {
		if (null != currentHighLevelState){
			if( null == ((UvraIScsiJob)getJob()).getStatistics() || null == ((UvraIScsiJob)getJob()).getStatistics().getCoreConnectionDetails() ) {
				return false;
			}
		}
		// With details present this is the opposite of canPause, so start is allowed exactly when
		// transmission is paused; for example, details showing paused transmission give canPause
		// false and canStart true.
		return !canPause();
	}
	
	void calculateHighLevelState(JobStatus status, 
			CoreConnectionDetails coreConnectionDetails) {
		// When the source is unavailable, the state falls back to Protecting instead of the
		// factory's mapping.
		if( coreConnectionDetails.isSourceAvailable() ) {
			currentHighLevelState = coreConnectionDetailsFactory.toHighLevelState(coreConnectionDetails);
			status.setHighLevelState(currentHighLevelState.toString());
		} else {
			currentHighLevelState = HighLevelState.Protecting;
			status.setHighLevelState(HighLevelState.Protecting.toString());
		}
	}
	
	boolean hasConnectionStats() {
		final String GUID_EMPTY = "00000000-0000-0000-0000-000000000000";

		CoreConnectionDetails coreConnectionDetails = null;
		JobStatistics stats = ((UvraIScsiJob)getJob()).getStatistics();

		if( null == stats ) {
			return false;
		} else {
			coreConnectionDetails = stats.getCoreConnectionDetails();
		}

		if( coreConnectionDetails == null ) {
			return false;
		} else if( null == coreConnectionDetails.getManagedConnectionId() ) {
			return false;
		} else {
			String guidString = coreConnectionDetails.getManagedConnectionId().getValue();
			// True only when the statistics, the details, the managed connection id and its value
			// all exist and the value is neither empty nor GUID_EMPTY.
			return ((guidString != null) && (!guidString.isEmpty()) && (!guidString.equals(GUID_EMPTY)));
		}
	}
	
	@Override
	public Health getHealth() {
		return this.extractHealth();
	}

	@Override
	public String getHighLevelState() {
		// Always Protecting, whatever currentHighLevelState holds; the mapped state reaches
		// clients only through injectHighLevelStateIntoJobStatus.
		return HighLevelState.Protecting.toString();
	}
	
	public void setHealthExtensions(HealthExtensions healthExtensions) {
		this.health = healthExtensions;
	}
	
	public void setCoreConnectionDetailsFactory(CoreConnectionDetailsFactory coreConnDetailsFactory) {
		this.coreConnectionDetailsFactory = coreConnDetailsFactory;
	}
	
}
