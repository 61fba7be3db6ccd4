/*
 * Declares what a snapshot building block offers: it reports its type and runs create, list,
 * revert, delete and mount, each given an action id and the options object for that operation.
 */
package com.selretec.uvra.snapshot;

import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotBuildingBlockType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotCreateOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotDeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotListOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotMountOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotRevertOptions;

public interface ISnapshotBuildingBlock {

	public SnapshotBuildingBlockType getType();

	/**
	 * Each operation returns void, so the caller gets no result or status back from the call
	 * itself.
	 */
	void create(String actionId, SnapshotCreateOptions options);

	void list(String actionId, SnapshotListOptions options);

	void revert(String actionId, SnapshotRevertOptions options);

	void delete(String actionId, SnapshotDeleteOptions options);

	void mount(String actionId, SnapshotMountOptions options);
}
