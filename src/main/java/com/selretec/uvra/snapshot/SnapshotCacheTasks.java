/*
 * Keeps a local cache of snapshot records in a file under the injected state directory and offers
 * operations on an in-memory CQEngine collection of them. load reads the stored root and builds a
 * collection indexed uniquely by uri and snapshot id. add, find, list and remove work on the
 * collection the caller passes in, and save writes it back as a fresh root. The class holds no
 * collection itself, so callers must load, then mutate, then save for changes to last. The
 * attribute objects turn nested snapshot fields into values that find and list can query.
 */
package com.selretec.uvra.snapshot;

import com.googlecode.cqengine.CQEngine;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.resultset.ResultSet;
import com.microsoft.schemas._2003._10.serialization.Guid;
import org.datacontract.schemas._2004._07.doubletake_core_contract.Snapshot;
import com.selretec.annotations.State;
import com.selretec.common.utils.DateTimeOffsetHelper;
import com.selretec.common.utils.persistence.FileBasedPersistenceProvider;
import com.selretec.utils.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotBuildingBlockType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotCreateOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotCreationReason;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotCreationResult;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotListOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotOptions;

public class SnapshotCacheTasks {

	public final String DEFAULT_PERSISTENT_FILENAME = "snapshots.xml";
	private FileBasedPersistenceProvider persistenceProvider;
	protected String absolutePath = null;
	private SnapshotHelper ssHelper;

	private static final Log log = LoggingManager.getStaticLogger(SnapshotCacheTasks.class);

	/**
	 * Builds the persistence provider from the classes it must read and write, and fixes the
	 * storage path as the state directory plus a separator plus snapshots.xml.
	 */
	@Inject
	SnapshotCacheTasks(@State File baseDir, SnapshotHelper helper) {
		Class<?>[] allClasses = {CachedSnapRoot.class, CachedSnap.class, Snapshot.class,
													   SnapshotCreateOptions.class, SnapshotOptions.class};
		 persistenceProvider = new FileBasedPersistenceProvider(allClasses);
		 absolutePath = 
				 baseDir.getAbsolutePath() + File.separatorChar + DEFAULT_PERSISTENT_FILENAME;
		 ssHelper = helper;
	}

	/**
	 * Uses a supplied persistence provider instead of building one; absolutePath is set to fixed
	 * text, so load and save hand that text to the supplied provider as the path.
	 */
	SnapshotCacheTasks(FileBasedPersistenceProvider persistenceProvider, SnapshotHelper helper) {
		this.persistenceProvider = persistenceProvider;
		absolutePath = "bogus";
		ssHelper = helper;
	}

	/**
	 * Key of one of the two unique indexes; find by uri and the uri check in add both depend on
	 * it.
	 */
	private static final Attribute<CachedSnap, String> AttributeUri = new SimpleAttribute<CachedSnap, String>(
			"uri") {
		public String getValue(CachedSnap c) {
			return c.getUri();
		}
	};

	/**
	 * Second unique key, the string value of the snapshot id; find by Guid and the id check in add
	 * query it.
	 */
	private static final Attribute<CachedSnap, String> AttributeSnapshotId = new SimpleAttribute<CachedSnap, String>(
			"snapshotId") {
		public String getValue(CachedSnap c) {
			return c.getSnap().getSnapshotId().getValue();
		}
	};

	/**
	 * Building-block type; list always filters on it, so every listing is limited to one type.
	 */
	static final Attribute<CachedSnap, SnapshotBuildingBlockType> AttributeType = new SimpleAttribute<CachedSnap, SnapshotBuildingBlockType>(
			"type") {
		public SnapshotBuildingBlockType getValue(CachedSnap c) {
			return c.getSnap().getOptions().getCommonOptions().getType();
		}
	};

	private static final Attribute<CachedSnap, String> AttributeImageId = new SimpleAttribute<CachedSnap, String>(
			"imageId") {
		public String getValue(CachedSnap c) {
			return c.getSnap().getOptions().getCommonOptions().getImageId();
		}
	};

	private static final Attribute<CachedSnap, String> AttributeJobId = new SimpleAttribute<CachedSnap, String>(
			"jobId") {
		public String getValue(CachedSnap c) {
			return c.getSnap().getOptions().getCommonOptions().getJobId().getValue();
		}
	};

	/**
	 * Creation time converted to seconds; list uses it both for the between range and for
	 * ascending order.
	 */
	private static final Attribute<CachedSnap, Long> AttributeTime = new SimpleAttribute<CachedSnap, Long>(
			"time") {
		public Long getValue(CachedSnap c) {
			return new Long(DateTimeOffsetHelper.toSeconds(c.getSnap().getCreateTime()));
		}
	};

	private static final Attribute<CachedSnap, String> AttributeJobType = new SimpleAttribute<CachedSnap, String>(
			"jobType") {
		public String getValue(CachedSnap c) {
			return c.getSnap().getOptions().getJobType();
		}
	};

	private static final Attribute<CachedSnap, SnapshotCreationResult> AttributeResult = new SimpleAttribute<CachedSnap, SnapshotCreationResult>(
			"result") {
		public SnapshotCreationResult getValue(CachedSnap c) {
			return c.getSnap().getResult();
		}
	};

	private static final Attribute<CachedSnap, SnapshotCreationReason> AttributeReason = new SimpleAttribute<CachedSnap, SnapshotCreationReason>(
			"reason") {
		public SnapshotCreationReason getValue(CachedSnap c) {
			return c.getSnap().getOptions().getReason();
		}
	};

	public IndexedCollection<CachedSnap> load() throws Exception {

		// The loaded object is cast to CachedSnapRoot, one of the classes registered in the
		// constructor; anything else stored at the path fails the cast.
		CachedSnapRoot root = (CachedSnapRoot) persistenceProvider.load(absolutePath);

		IndexedCollection<CachedSnap> indexedSnaps = CQEngine.newInstance();

		// primary indices
		indexedSnaps.addIndex(UniqueIndex.onAttribute(AttributeUri));
		// With these unique indexes a uri or snapshot id matches at most one entry, which lets
		// find use uniqueResult.
		indexedSnaps.addIndex(UniqueIndex.onAttribute(AttributeSnapshotId));

		for (CachedSnap snap : root.getCachedSnap()) {
			indexedSnaps.add(snap);
		}
		return indexedSnaps;
	}

	public void save(IndexedCollection<CachedSnap> indexedSnaps) throws Exception {

		CachedSnapRoot root = new CachedSnapRoot();

		// Copies every entry into a new root, so the stored result matches the collection's
		// current content, including parent ids that remove changed in place.
		for (CachedSnap a : indexedSnaps) {
			root.getCachedSnap().add(a);
		}
		persistenceProvider.persist(absolutePath, root);
	}

	// adds the snapshot, or replaces the one with the same uri or snapshot id
	public void add(IndexedCollection<CachedSnap> indexedSnaps, CachedSnap newSnap, Log jobLog) 
			throws Exception {
		// Both keys are looked up separately because the new record may clash with existing
		// entries on either one. Neither found means a plain add; both found on different entries
		// is rejected; otherwise the single matching entry is replaced. Example: a record with uri
		// U and id G, where U belongs to entry A and G is absent, removes A and adds the new
		// record.
		CachedSnap oldSnapUri = find(indexedSnaps, newSnap.getUri());
		CachedSnap oldSnapGuid = find(indexedSnaps, newSnap.getSnap().getSnapshotId());

		if (oldSnapUri == null && oldSnapGuid == null) {
			jobLog.info("Adding snapshot: " + newSnap.getSnap().getSnapshotId().getValue());
			indexedSnaps.add(newSnap);
			return;
		}

		// check unique key problem, just to be safe
		if (oldSnapUri != null && oldSnapGuid != null && oldSnapUri != oldSnapGuid) {
			throw new IllegalArgumentException(
					"SnapshotCacheTasks.update: cannot update 2 CachedSnap objects with one CachedSnap");
		}

		jobLog.info("Updating snapshot: " + newSnap.getSnap().getSnapshotId().getValue());
		// The old entry is removed before the new one is added, so each unique key stays held by a
		// single entry.
		if (oldSnapUri != null) {
			indexedSnaps.remove(oldSnapUri);
		} else if (oldSnapGuid != null) {
			indexedSnaps.remove(oldSnapGuid);
		}
		indexedSnaps.add(newSnap);
	}

	public CachedSnap find(IndexedCollection<CachedSnap> indexedSnaps, Guid guidSnap) throws Exception {
		ResultSet<CachedSnap> result = indexedSnaps.retrieve(QueryFactory.equal(AttributeSnapshotId, guidSnap.getValue()));
		// An empty result gives null; the unique index allows at most one match, so uniqueResult
		// returns it.
		return result.isEmpty() ? null : result.uniqueResult();
	}

	public CachedSnap find(IndexedCollection<CachedSnap> indexedSnaps, String uri) throws Exception {
		ResultSet<CachedSnap> result = indexedSnaps.retrieve(QueryFactory.equal(AttributeUri, uri));
		return result.isEmpty() ? null : result.uniqueResult();
	}

	public List<CachedSnap> list(IndexedCollection<CachedSnap> indexedSnaps, SnapshotListOptions listOptions)
			throws Exception {

		// The type filter is the base of every query; the optional filters below are ANDed onto it
		// only when present, and null or empty strings for image id, job id and job type count as
		// absent.
		Query<CachedSnap> query = QueryFactory.equal(AttributeType, listOptions.getCommonOptions().getType()); // bb-type here

		if (listOptions.getCommonOptions().getImageId() != null) { // optional
			String value = listOptions.getCommonOptions().getImageId();
			if (value != null && !value.isEmpty()) {
				query = QueryFactory.and(query, QueryFactory.equal(AttributeImageId, value));
			}
		}

		if (listOptions.getCommonOptions().getJobId() != null) { // optional (you can list across job, too!)
			String value = listOptions.getCommonOptions().getJobId().getValue();
			if (value != null && !value.isEmpty()) {
				query = QueryFactory.and(query, QueryFactory.equal(AttributeJobId, value));
			}
		}

		// Matches creation times between createTime and an upper bound, both in seconds. Example:
		// createTime at 1000 seconds with no range gives 1000 to 1001; with a range that adds 60
		// seconds it gives 1000 to 1060.
		if (listOptions.getCreateTime() != null) { // optional, min date
			Long oldTime = DateTimeOffsetHelper.toSeconds(listOptions.getCreateTime());
			Long newTime = null;
			if (listOptions.getCreateTimeRange() != null) { // optional, range from min date
				newTime = DateTimeOffsetHelper.toSeconds(DateTimeOffsetHelper.add(listOptions.getCreateTime(), listOptions.getCreateTimeRange()));
			}
			else {
				newTime = oldTime + 1; // without a range, match within one second
			}
			query = QueryFactory.and(query, QueryFactory.between(AttributeTime, oldTime, newTime));
		}
 
		if (listOptions.getJobType() != null) { // optional
			String value = listOptions.getJobType();
			if (!value.isEmpty()) {
				query = QueryFactory.and(query, QueryFactory.equal(AttributeJobType, value));
			}
		}

		if (listOptions.getResult() != null) { // optional
			query = QueryFactory.and(query, QueryFactory.equal(AttributeResult, listOptions.getResult()));
		}

		if (listOptions.getReason() != null) { // optional
			query = QueryFactory.and(query, QueryFactory.equal(AttributeReason, listOptions.getReason()));
		}

		// Results are sorted by creation time, oldest first, and copied into a new list so the
		// caller does not hold the ResultSet.
		ResultSet<CachedSnap> result = indexedSnaps.retrieve(query,
				QueryFactory.queryOptions(QueryFactory.orderBy(QueryFactory.ascending(AttributeTime))));

		List<CachedSnap> listRet = new ArrayList<>();

		for (CachedSnap snap : result) {
			listRet.add(snap);
		}
		return listRet;
	}

	
	public void remove(IndexedCollection<CachedSnap> indexedSnaps, CachedSnap oldSnap) throws Exception {
		// children of the removed snapshot are re-parented to its parent
		Guid oldGuid = oldSnap.getSnap().getSnapshotId(); 
		Guid newParent = oldSnap.getSnap().getParentId();

		// Only the removed entry leaves the collection; its children are changed in place, which
		// keeps the indexes valid because parentId is not an indexed attribute. Example: with B a
		// child of A and C a child of B, removing B makes C a child of A; if B had no parent, C's
		// parent becomes blank.
		indexedSnaps.remove(oldSnap);
		for (CachedSnap snap : indexedSnaps) {
			// isEquals treats two blank ids as equal, so if the removed entry's own id is blank,
			// every entry with a blank parent also receives newParent.
			if (ssHelper.isEquals(snap.getSnap().getParentId(), oldGuid)) {
				snap.getSnap().setParentId(newParent);
			}
		}
	}

}
