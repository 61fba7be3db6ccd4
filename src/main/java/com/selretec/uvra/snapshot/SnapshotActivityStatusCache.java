package com.selretec.uvra.snapshot;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.selretec.common.utils.DateTimeOffsetHelper;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfSnapshot;
import org.datacontract.schemas._2004._07.doubletake_core_contract.Snapshot;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotActivityStatus;
import org.datacontract.schemas._2004._07.system.DateTimeOffset;

import tasks.common.doubletake.ActivityCompletionStatus;
import tasks.common.doubletake.ActivityStatusEntry;

/**
 * Cache for snapshot status.
 * 
 * Entries are stored in the cache using the snapshot action id as key.
 *
 * The status entries expire from the cache 1 day after their last access.
 * 
 * The cache is populated with a faulted status entry with a null snapshot when an
 * unknown action id is requested.
 */
public class SnapshotActivityStatusCache {
		
	private final LoadingCache<String, SnapshotActivityStatus> statusCache;
	
	/**
	 * Constructor initialise the snapshot activity cache.
	 */
	@Inject
	public SnapshotActivityStatusCache(){
		
		// The loader runs on a miss, so getStatus never returns null. An unknown id both yields
		// and stores a FAULTED entry.
		CacheLoader<String, SnapshotActivityStatus> statusLoader = 
				new CacheLoader<String, SnapshotActivityStatus>(){
			public SnapshotActivityStatus	load(String actionId) throws Exception{
				return newStatus(actionId);	
			}
		};

		// Expiry counts from the last read or write. An action not touched for a day is dropped,
		// and a later query for it then reports FAULTED.
		statusCache = CacheBuilder.newBuilder()
				.expireAfterAccess(1, TimeUnit.DAYS)
				.build(statusLoader);
	}
		
	/**
	 * Creates a new entry when a new action id is requested with null snapshot.
	 * This is initialised with a faulted status and the time of request.
	 */

	SnapshotActivityStatus newStatus(String actionId){
		ActivityStatusEntry  ase = new ActivityStatusEntry ();
		SnapshotActivityStatus sas = new SnapshotActivityStatus();
		
		ase.setStatus(ActivityCompletionStatus.FAULTED);
		// This timestamp becomes the start time that updateStatus keeps, so an id first seen by
		// updateStatus measures its duration from that same call, which is close to zero.
		ase.setTimeStamp(DateTimeOffsetHelper.getDateTimeOffsetNow());
		sas.setActivityStatusEntry(ase);
		return sas;
	}

	/**
	 * Status entries are used by the activity system to determine status of snapshot actions.
	 */
	public SnapshotActivityStatus getStatus(String actionId){
		try {
			return this.statusCache.get(actionId);
		} catch (Exception ex) {
			// LoadingCache.get wraps loader failures in ExecutionException. propagate rethrows
			// unchecked exceptions as they are and wraps checked ones in RuntimeException.
			throw Throwables.propagate(ex);
		}
	}
	
	/**
	 * Status entries are updated by each snapshot action sub system to allow the activity
	 * system to determine the status.
	 */
	public void updateStatus(String actionId, ActivityCompletionStatus status, 
		Snapshot snap, ArrayOfSnapshot snapList){
		// For an unknown id this loads and stores a fresh FAULTED entry first, so the start time
		// becomes now.
		SnapshotActivityStatus sasOld = getStatus(actionId);
		ActivityStatusEntry aseNew = new ActivityStatusEntry ();
		SnapshotActivityStatus sasNew = new SnapshotActivityStatus();
		aseNew.setStatus(status);
		
		// reuse the start time from the old status to retain it
		DateTimeOffset dtoStart = sasOld.getActivityStatusEntry().getTimeStamp();
		aseNew.setTimeStamp(dtoStart);
		
		// if a completion state we record the duration or null of we wait for completion
		if (status != ActivityCompletionStatus.PENDING &&
		     status != ActivityCompletionStatus.RUNNING ){
			// For example, a start of 10:00:00 and completion at 10:00:05 record 5 seconds.
			// PENDING and RUNNING leave the duration unset.
			aseNew.setDuration(DateTimeOffsetHelper.calcDurationNow(dtoStart));
		}
		
		sasNew.setActivityStatusEntry(aseNew);
		
		// attach the snapshot results to the status entry
		sasNew.setSnapshot(snap);
		sasNew.setSnapshotList(snapList);
		
		// The whole entry is replaced, not mutated. The read and this put are separate steps, so
		// with two concurrent updates for one id the last put wins.
		this.statusCache.put(actionId, sasNew);
	}
}
