/*
 * Dispatches snapshot operations to the building block registered for each request's
 * building-block type. create, revert, list, delete and mount share the same steps: reject null
 * options, pick the job's log, check that the type has a block, mint an action id, record it as
 * PENDING in the status cache, hand the id and options to the block, and return a token carrying
 * the id. getActionStatus later turns such a token back into the cached status. The map of blocks
 * is filled once, in the constructor.
 */
package com.selretec.uvra.snapshot;

import com.google.common.base.Throwables;
import com.selretec.utils.logging.LoggingManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotActivityStatus;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotBuildingBlockType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotCreateOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotDeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotListOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotMountOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotRevertOptions;

import tasks.common.doubletake.ActivityCompletionStatus;
import tasks.common.doubletake.ActivityToken;

public class SnapshotManagerLocal  {

	/**
	 * Keyed by each block's own getType; if two injected blocks report the same type, the one
	 * iterated later replaces the earlier.
	 */
	final ConcurrentHashMap<SnapshotBuildingBlockType, ISnapshotBuildingBlock> mapBuildingBlocks = new ConcurrentHashMap<SnapshotBuildingBlockType, ISnapshotBuildingBlock>();

	private static final Log log = LoggingManager.getStaticLogger(SnapshotManagerLocal.class);

	private final SnapshotActivityStatusCache statusCache;

	private final SnapshotHelper ssHelper;

	@Inject
	SnapshotManagerLocal(Set<ISnapshotBuildingBlock> buildingBlocks, 
			SnapshotActivityStatusCache statusCache, SnapshotHelper ssHelper) {

		this.ssHelper = ssHelper;
		this.statusCache = statusCache;
		
		// A null set leaves the map empty, so every operation then fails with
		// UnsupportedOperationException.
		if (buildingBlocks != null) {
			for (ISnapshotBuildingBlock sbb : buildingBlocks) {
				mapBuildingBlocks.put(sbb.getType(), sbb);
			}
		}
	}

	public SnapshotActivityStatus getActionStatus(ActivityToken taskToken) {

		// A null token, id or value throws inside the try, and an empty value is forced to throw,
		// so all of them end as the same IllegalArgumentException.
		String actionId;
		try {
			actionId = taskToken.getId().getValue();
			if (actionId.isEmpty()) {
				throw new Exception();
			}
		} catch (Exception e) {
			log.error("SnapshotManager.getActionStatus: invalid ActivityToken");
			throw new IllegalArgumentException("invalid ActivityToken");
		}

		SnapshotActivityStatus sas = statusCache.getStatus(actionId);
		// Only statuses other than RUNNING are logged, so repeated polling of a running action
		// adds no log lines.
		if (sas.getActivityStatusEntry().getStatus() != ActivityCompletionStatus.RUNNING) {
			log.info("SnapshotManager.getActionStatus(" + actionId + ")="
					+ sas.getActivityStatusEntry().getStatus().toString());
		}
		// The caller's token is attached to the returned status entry.
		sas.getActivityStatusEntry().setToken(taskToken);
		return sas;
	}
	
	

	public ActivityToken create(SnapshotCreateOptions createOptions) {
		
		if (createOptions == null || createOptions.getCommonOptions() == null) {
			log.error("SnapshotManager.create null options");
			throw new IllegalArgumentException("null options");
		}
		
		// Falls back to this class's logger when the job's log cannot be found.
		final Log jobLog = ssHelper.getJobLog(createOptions.getCommonOptions(), log);

		SnapshotBuildingBlockType tech = createOptions.getCommonOptions().getType();
		// ConcurrentHashMap rejects null keys, so a null type fails here with a
		// NullPointerException rather than the not-implemented error.
		if (!mapBuildingBlocks.containsKey(tech)) {
			jobLog.error("SnapshotManager.create " + tech.toString() + " is not implemented");
			throw new UnsupportedOperationException(tech.toString() + " is not implemented");
		}

		
		String actionId = ssHelper.newId();
		// PENDING is recorded before the block is called, so a status lookup for the id finds an
		// entry from the start; if the block throws, the entry stays and no token is returned.
		statusCache.updateStatus(actionId, ActivityCompletionStatus.PENDING, null, null);

		try {
			jobLog.info("SnapshotManager.create name="+createOptions.getName());
			mapBuildingBlocks.get(tech).create(actionId, createOptions);
			return ssHelper.newActivityToken(actionId);

		} catch (Exception e) {
			// Guava's propagate rethrows unchecked exceptions as they are and wraps checked ones
			// in a RuntimeException.
			throw Throwables.propagate(e);
		}
	}

	public ActivityToken revert(SnapshotRevertOptions revertOptions) {

		if (revertOptions == null || revertOptions.getCommonOptions() == null) {
			log.error("SnapshotManager.revert null options");
			throw new IllegalArgumentException("null options");
		}

		final Log jobLog = ssHelper.getJobLog(revertOptions.getCommonOptions(), log);
		
		SnapshotBuildingBlockType tech = revertOptions.getCommonOptions().getType();
		if (!mapBuildingBlocks.containsKey(tech)) {
			jobLog.error("SnapshotManager.revert " + tech.toString() + " is not implemented");
			throw new UnsupportedOperationException(tech.toString() + " is not implemented");
		}

		String actionId = ssHelper.newId();
		statusCache.updateStatus(actionId, ActivityCompletionStatus.PENDING, null, null);

		try {
			// A null snapshot id throws here inside the try, after PENDING was recorded, and is
			// propagated like a block failure.
			jobLog.info("SnapshotManager.revert " + revertOptions.getSnapshotId().getValue());
			mapBuildingBlocks.get(tech).revert(actionId, revertOptions);
			return ssHelper.newActivityToken(actionId);

		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	public ActivityToken list(SnapshotListOptions listOptions) {

		if (listOptions == null || listOptions.getCommonOptions() == null) {
			log.error("SnapshotManager.list null options");
			throw new IllegalArgumentException("null options");
		}

		final Log jobLog = ssHelper.getJobLog(listOptions.getCommonOptions(), log);
		
		SnapshotBuildingBlockType tech = listOptions.getCommonOptions().getType();
		if (!mapBuildingBlocks.containsKey(tech)) {
			jobLog.error("SnapshotManager.list " + tech.toString() + " is not implemented");
			throw new UnsupportedOperationException(tech.toString() + " is not implemented");
		}

		String actionId = ssHelper.newId();
		statusCache.updateStatus(actionId, ActivityCompletionStatus.PENDING, null, null);

		try {
			jobLog.info("SnapshotManager.list");
			// The list block receives the options unchanged; the filtering itself is not done in
			// this class.
			mapBuildingBlocks.get(tech).list(actionId, listOptions);
			return ssHelper.newActivityToken(actionId);

		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	public ActivityToken delete(SnapshotDeleteOptions deleteOptions) {

		if (deleteOptions == null || deleteOptions.getCommonOptions() == null) {
			log.error("SnapshotManager.delete null options");
			throw new IllegalArgumentException("null options");
		}

		final Log jobLog = ssHelper.getJobLog(deleteOptions.getCommonOptions(), log);

		SnapshotBuildingBlockType tech = deleteOptions.getCommonOptions().getType();
		if (!mapBuildingBlocks.containsKey(tech)) {
			jobLog.error("SnapshotManager.delete " + tech.toString() + " is not implemented");
			throw new UnsupportedOperationException(tech.toString() + " is not implemented");
		}

		String actionId = ssHelper.newId();
		statusCache.updateStatus(actionId, ActivityCompletionStatus.PENDING, null, null);

		try {
			// As in revert, a null snapshot id throws here after the PENDING entry already exists.
			jobLog.info("SnapshotManager.delete " + deleteOptions.getSnapshotId().getValue());
			mapBuildingBlocks.get(tech).delete(actionId, deleteOptions);
			return ssHelper.newActivityToken(actionId);

		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	public ActivityToken mount(SnapshotMountOptions mountOptions) {

		if (mountOptions == null || mountOptions.getCommonOptions() == null) {
			log.error("SnapshotManager.mount null options");
			throw new IllegalArgumentException("null options");
		}

		final Log jobLog = ssHelper.getJobLog(mountOptions.getCommonOptions(), log);
		
		SnapshotBuildingBlockType tech = mountOptions.getCommonOptions().getType();
		if (!mapBuildingBlocks.containsKey(tech)) {
			jobLog.error("SnapshotManager.mount " + tech.toString() + " is not implemented");
			throw new UnsupportedOperationException(tech.toString() + " is not implemented");
		}

		String actionId = ssHelper.newId();
		statusCache.updateStatus(actionId, ActivityCompletionStatus.PENDING, null, null);

		try {
			// Same pattern for mount: the snapshot id is read inside the try, so its failure is
			// propagated like a block failure.
			jobLog.info("SnapshotManager.mount " + mountOptions.getSnapshotId().getValue());
			mapBuildingBlocks.get(tech).mount(actionId, mountOptions);
			return ssHelper.newActivityToken(actionId);

		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}
}
