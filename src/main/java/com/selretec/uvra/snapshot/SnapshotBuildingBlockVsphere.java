/*
 * Runs snapshot create, revert, list and delete requests against one vSphere virtual machine, each
 * on a background executor. Each public method checks its options on the caller's thread, then
 * submits a Runnable. The Runnable marks the action RUNNING in the status cache, logs in and finds
 * the VM through connect, does the VM call, and records COMPLETED or FAULTED. Snapshots are kept
 * in the cache manager under a string URI built from the VM's managed object reference, with their
 * own GUID and parent GUID. refreshCache brings that cache in line with the VM's snapshot tree.
 * The fields vm, hostCreds and replicaName are connection state shared by all tasks and reused
 * while the credentials and image id stay the same.
 */
package com.selretec.uvra.snapshot;

import static tasks.common.doubletake.ActivityCompletionStatus.COMPLETED;
import static tasks.common.doubletake.ActivityCompletionStatus.FAULTED;
import static tasks.common.doubletake.ActivityCompletionStatus.RUNNING;

import com.google.common.collect.Lists;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.common.proxy.ServerCredentials;
import com.selretec.common.proxy.VimServiceFactory;
import com.selretec.common.utils.DateTimeOffsetHelper;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.vimwrapper.IVimTask;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfSnapshot;
import org.datacontract.schemas._2004._07.doubletake_core_contract.Snapshot;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotBuildingBlockType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotCreateOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotCreationReason;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotCreationResult;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotDeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotListOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotMountOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotRevertOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TargetStates;
import org.datacontract.schemas._2004._07.system.DateTimeOffset;
import org.joda.time.DateTime;

import vim25.ManagedObjectReference;
import vim25.VirtualMachineSnapshotInfo;
import vim25.VirtualMachineSnapshotTree;

public class SnapshotBuildingBlockVsphere implements ISnapshotBuildingBlock {
	// constants

	private static final Log log = LoggingManager.getStaticLogger(SnapshotBuildingBlockVsphere.class);

	// static
	static final String uri_prefix = new String(SnapshotBuildingBlockType.VSPHERE.toString() + ':');

	// member variables

	private final SnapshotActivityStatusCache statusCache;
	private final SnapshotHelper ssHelper;
	private final SnapshotCacheManager cacheManager;
	/**
	 * Every Run* task is submitted here. The tasks read and write vm, hostCreds and replicaName
	 * without locking, so the single-thread pool made by the injected constructor runs them one
	 * after another; with the other constructor the caller's executor decides.
	 */
	private final ExecutorService executor;
	private VimServiceFactory vsFactory;
	/**
	 * VM found by the last connect. It is null before the first connect, after a failed login, or
	 * when the lookup finds no VM; a task's VM call on null throws, and the run method then
	 * reports FAULTED.
	 */
	IVimVm vm = null;

	/**
	 * Credentials of the last login, compared in connect to decide whether a new login is needed.
	 */
	private ServerCredentials hostCreds = null;
	/**
	 * Image id used as the VM name in the last lookup; together with hostCreds it decides whether
	 * vm can be reused.
	 */
	private String replicaName = null;

	// constructor injection is the preferred way of injecting dependencies

	@Inject
	SnapshotBuildingBlockVsphere(
		VimServiceFactory vsFactory,
		SnapshotActivityStatusCache statusCache,
		SnapshotHelper helper,
		SnapshotCacheManager cacheManager)
	{
		// single worker thread, so snapshot tasks run one at a time
		this.vsFactory = vsFactory;
		this.executor = Executors.newFixedThreadPool(1);
		this.statusCache = statusCache;
		this.ssHelper = helper;
		this.cacheManager = cacheManager;
	}

	// package visible constructor taking the executor to use
	SnapshotBuildingBlockVsphere(
		VimServiceFactory vsFactory,
		ExecutorService executor,
		SnapshotActivityStatusCache statusCache,
		SnapshotHelper helper,
		SnapshotCacheManager cacheManager)
	{
		// Same wiring as the injected constructor, except that the caller owns the executor and
		// its threading.
		this.vsFactory = vsFactory;
		this.executor = executor;
		this.statusCache = statusCache;
		this.ssHelper = helper;
		this.cacheManager = cacheManager;
	}

	@Override
	public SnapshotBuildingBlockType getType() {
		return SnapshotBuildingBlockType.VSPHERE;
	}

	/**
	 * Sets field_name before each check so that the single catch can rethrow an
	 * IllegalArgumentException naming the field that failed. A null options object or a null
	 * string field throws NullPointerException inside the try, and that becomes the same named
	 * exception; null options gives "Tech Type". When check_connect is false, only the type is
	 * checked.
	 */
	protected void checkSnapshotOptions(SnapshotOptions options, boolean check_connect)  throws IllegalArgumentException {
		String field_name = null;
		try {
			field_name = "Tech Type";
			if (options.getType() != SnapshotBuildingBlockType.VSPHERE) {
				throw new IllegalArgumentException();
			}
			if (check_connect) {
				field_name = "Host Address";
				if (options.getHostAddress().isEmpty()) {
					throw new IllegalArgumentException();
				}
				field_name = "Host Port";
				// Accepts 0 to 65535; for example, 65536 or -1 is rejected as "Host Port".
				if (options.getHostPort() < 0 || options.getHostPort() >= 65536) {
					throw new IllegalArgumentException();
				}
				field_name = "Host Login";
				if (options.getHostLogin().isEmpty()) {
					throw new IllegalArgumentException();
				}
				field_name = "Host Password";
				if (options.getHostPassword().isEmpty()) {
					throw new IllegalArgumentException();
				}
				field_name = "Host Image ID";
				if (options.getImageId().isEmpty()) {
					throw new IllegalArgumentException();
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(field_name);
		}
	}

	protected void connect(SnapshotOptions options)  throws Exception {
		ServerCredentials newCreds = new ServerCredentials(
			options.getHostAddress(),
			options.getHostLogin(),
			options.getHostDomain(),
			options.getHostPassword(),
			options.getHostPort());

		// Logs in again when there is no VM yet, when the credentials differ by
		// ServerCredentials.equals, or when the image id changed. Otherwise the earlier vm is
		// reused without contacting the host.
		if (vm == null || !newCreds.equals(hostCreds) || replicaName == null || !replicaName.equals(options.getImageId())) {
			log.info("SnapshotBuildingBlockESX.connect: set hostCreds");
			hostCreds = newCreds;
			// A failed login or lookup must not leave the previous machine in use.
			vm = null;
			VimService vimService = vsFactory.login(hostCreds);
			// Set only after login returns; if login throws, replicaName keeps its old value while
			// vm is already null.
			replicaName = options.getImageId();
			log.info("SnapshotBuildingBlockESX.connect: get vm for " + replicaName);
			vm = vimService.retrieveVmByName(replicaName);
			// A missing VM is only logged; vm stays null, and the next connect with the same
			// options retries because the first test fails.
			if (vm == null) {
				log.error("SnapshotManager.connect vm=null");
			}
		}
	}

	/**
	 * Does nothing; each run method calls it on its normal exit, and the session and vm stay in
	 * the fields for the next task.
	 */
	protected void disconnect() {
	}

	/**
	 * Returns true only when actionId is missing, because no status can be reported without it;
	 * the caller then stops. Otherwise it marks the action RUNNING and connects when options are
	 * given. connect exceptions reach the run method's catch. Null options, used by cached
	 * listing, skip connecting.
	 */
	protected boolean startTask(String actionId, SnapshotOptions snapshotOptions)
		throws Exception
	{
		if (actionId == null || actionId.isEmpty()) {
			ssHelper.getJobLog(snapshotOptions, log).error("startTask needs actionId");
			return true;
		}
		statusCache.updateStatus(actionId, RUNNING, null, null);
		if (snapshotOptions != null) {
			connect(snapshotOptions);
		}
		return false;
	}

	/**
	 * Builds uri_prefix + type + ':' + value. For example, type "VirtualMachineSnapshot" and value
	 * "snapshot-12" give uri_prefix followed by "VirtualMachineSnapshot:snapshot-12". A null mor
	 * throws inside the try and yields null.
	 */
	protected String toUri(ManagedObjectReference mor) {
		String uri = null;
		try {
			if (mor.getType() == null || mor.getValue() == null) {
				return null;
			}
			uri = new String(uri_prefix + mor.getType() + ':' + mor.getValue());
		} catch (Exception e) {
		}
		return uri;
	}

	/**
	 * Reverses toUri and returns null for a null uri, a wrong prefix, no ':' after the prefix, or
	 * an empty type or value. With no divider, indexOf returns -1 and substring throws; the catch
	 * leaves mor null.
	 */
	protected ManagedObjectReference toMor(String uri) {
		ManagedObjectReference mor = null;
		try {
			if (!uri.startsWith(uri_prefix)) {
				return null;
			}
			// Splits at the first ':' after the prefix, so the type cannot contain ':' but the
			// value can; "T:a:b" after the prefix gives type "T" and value "a:b".
			int divider = uri.indexOf(':', uri_prefix.length());
			String type = uri.substring(uri_prefix.length(), divider);
			String value = uri.substring(divider + 1);
			if (type.isEmpty() || value.isEmpty()) {
				return null;
			}
			mor = new ManagedObjectReference();
			mor.setType(type);
			mor.setValue(value);
		} catch (Exception e) {
		}
		return mor;
	}

	/**
	 * Builds a cache record for a snapshot that exists on the VM but has no cache entry. It gets a
	 * fresh GUID, no parent, MANUAL reason, target state "Unknown", result UNKNOWN and the
	 * request's common options. A tree node supplies the name, description and creation time; null
	 * gives a dated placeholder.
	 */
	protected Snapshot makeForeignSnap(VirtualMachineSnapshotTree vmtree, SnapshotOptions snapshotOptions) {
		SnapshotCreateOptions createOptions = new SnapshotCreateOptions();
		SnapshotOptions cloneOptions = ssHelper.clone(snapshotOptions);
		createOptions.setCommonOptions(cloneOptions);
		DateTimeOffset dtoCreate = null;

		if (vmtree == null) {
			createOptions.setName("Unknown snapshot " + new DateTime().toString("yyyy-MM-dd HH:mm"));
			dtoCreate = DateTimeOffsetHelper.add(
				DateTimeOffsetHelper.getDateTimeOffsetNow(),
				DateTimeOffsetHelper.getDurationTime(0, 0, -2));
		} else {
			createOptions.setName(vmtree.getName());
			createOptions.setComment(vmtree.getDescription());
			dtoCreate = DateTimeOffsetHelper.toDateTimeOffset(vmtree.getCreateTime());
		}
		createOptions.setReason(SnapshotCreationReason.MANUAL);

		TargetStates states = new TargetStates();
		states.getValue().add(new String("Unknown"));
		createOptions.setTargetState(states);

		Snapshot snapCurrent = new Snapshot();
		snapCurrent.setOptions(createOptions);
		snapCurrent.setSnapshotId(ssHelper.newGuid(ssHelper.newId()));
		// Callers set the parent afterwards when they can find it.
		snapCurrent.setParentId(null);
		snapCurrent.setCreateTime(dtoCreate);
		snapCurrent.setResult(SnapshotCreationResult.UNKNOWN);

		return snapCurrent;
	}

	protected void refreshCache(SnapshotOptions snapshotOptions)
		throws Exception
	{

		// Maps the URI of each snapshot on the VM to its parent's URI, with an empty string for
		// roots. Its keys also mark which snapshots still exist, for the removal pass at the end.
		Map<String, String> parentMap = new HashMap<String, String>();
		// Needs a connected vm; with vm null this throws to the run method.
		VirtualMachineSnapshotInfo vmInfo = vm.getSnapshotInfo();
		List<VirtualMachineSnapshotTree> vmSnapListTodo = Lists.newArrayList();

		log.info("SnapshotBuildingBlockESX.refreshCache get roots");
		// If the snapshot info or its root list is null, the exception is swallowed and the walk
		// has nothing to do. parentMap then stays empty, so the final pass removes every cached
		// entry for this image.
		try {
			for (VirtualMachineSnapshotTree vmtreeRoot : vmInfo.getRootSnapshotList()) {
				parentMap.put(toUri(vmtreeRoot.getSnapshot()), new String());
				vmSnapListTodo.add(vmtreeRoot);
			}
		} catch (Exception e) {
		}

		// Takes the first element, appends its children, then removes it. This is breadth-first
		// order, so a parent is cached before its children and a new foreign child can find its
		// parent's GUID.
		while (vmSnapListTodo.iterator().hasNext()) {
			VirtualMachineSnapshotTree vmtreeCurrent = vmSnapListTodo.iterator().next();

			for (VirtualMachineSnapshotTree vmtreeChild : vmtreeCurrent.getChildSnapshotList()) {
				parentMap.put(toUri(vmtreeChild.getSnapshot()), toUri(vmtreeCurrent.getSnapshot()));
				vmSnapListTodo.add(vmtreeChild);
			}
			vmSnapListTodo.remove(vmtreeCurrent);

			String uriCurrent = toUri(vmtreeCurrent.getSnapshot());
			CachedSnap csCurrent = cacheManager.find(uriCurrent);
			if (csCurrent == null) {
				log.info("SnapshotBuildingBlockESX.refreshCache add foreign");
				Snapshot snapCurrent = makeForeignSnap(vmtreeCurrent, snapshotOptions);

				// A root maps to "", which finds no cache entry, so a new foreign root stays
				// parentless.
				String uriParent = parentMap.get(toUri(vmtreeCurrent.getSnapshot()));
				CachedSnap csParent = cacheManager.find(uriParent);
				log.info("SnapshotBuildingBlockESX.refreshCache csCurrent=" + (csCurrent != null)
					+ " uriParent=" + uriParent + " csParent=" + (csParent != null));
				if (csParent != null) {
					snapCurrent.setParentId(csParent.getSnap().getSnapshotId());
				}

				csCurrent = new CachedSnap();
				csCurrent.setSnap(snapCurrent);
				csCurrent.setUri(uriCurrent);
				cacheManager.add(csCurrent);
			} else {
				String uriParent = parentMap.get(toUri(vmtreeCurrent.getSnapshot()));
				com.microsoft.schemas._2003._10.serialization.Guid guidParent = csCurrent.getSnap().getParentId();
				log.info("SnapshotBuildingBlockESX.refreshCache csCurrent=" + (csCurrent != null)
					+ " uriParent=" + uriParent + " guidParent=" + (guidParent != null));

				// A non-empty parent URI means the snapshot is not a root; its stored parent GUID
				// is checked against the cached parent's GUID.
				if (uriParent != null && !uriParent.isEmpty()) {
					CachedSnap csParent = cacheManager.find(uriParent);
					if (csParent == null) {
						ssHelper.getJobLog(snapshotOptions, log).error(
							"SnapshotCacheManager missing parent: " + uriParent);
						// Skips only this node's parent fix; its children are already queued and
						// are still processed.
						continue;
					}
					com.microsoft.schemas._2003._10.serialization.Guid guidDesired = csParent.getSnap().getSnapshotId();
					if (!ssHelper.isEquals(guidParent, guidDesired)) {
						log.info("SnapshotBuildingBlockESX.refreshCache parent fix");
						csCurrent.getSnap().setParentId(csParent.getSnap().getSnapshotId());
						// Passes the changed entry back to add so the cache manager records the
						// new parent.
						cacheManager.add(csCurrent);
					}
				} else if (!ssHelper.isEquals(guidParent, null)) {
					log.info("SnapshotBuildingBlockESX.refreshCache zombie parent");
					csCurrent.getSnap().setParentId(null);
					cacheManager.add(csCurrent);
				}
			}
		}

		// remove obsolete snapshots from the cache manager

		SnapshotListOptions sloListSameReplica = new SnapshotListOptions();
		sloListSameReplica.setCommonOptions(new SnapshotOptions());
		sloListSameReplica.getCommonOptions().setType(getType());
		sloListSameReplica.getCommonOptions().setImageId(snapshotOptions.getImageId());
		// Selects cached entries of this type and image id; the filtering itself is done by
		// cacheManager.list.
		List<CachedSnap> cachedSnaps = cacheManager.list(sloListSameReplica);
		for (CachedSnap snap : cachedSnaps) {
			com.microsoft.schemas._2003._10.serialization.Guid guidObsolete = snap.getSnap().getSnapshotId();
			// Entries whose URI is not a key of parentMap no longer exist on the VM and are
			// removed by GUID.
			if (parentMap.containsKey(snap.getUri())) {
				guidObsolete = null;
			}
			if (guidObsolete != null) {
				log.info("SnapshotBuildingBlockESX.refreshCache remove obsolete");
				cacheManager.remove(guidObsolete);
			}
		}
	}

	/**
	 * Creates a VM snapshot and caches it with its parent set to the VM's current snapshot. The
	 * parent is resolved before the VM call so that the new record can carry the parent GUID.
	 */
	class RunCreate implements Runnable {
		String actionId;
		SnapshotCreateOptions createOptions;

		RunCreate(String actionId, SnapshotCreateOptions createOptions) {
			this.actionId = actionId;
			this.createOptions = createOptions;
		}

		public void run() {
			Log jobLog = ssHelper.getJobLog(createOptions.getCommonOptions(), log);
			try {
				jobLog.info("ESX.create "+createOptions.getName());

				if (startTask(actionId, createOptions.getCommonOptions())) {
					return;
				}

				CachedSnap csParent = null;
				com.microsoft.schemas._2003._10.serialization.Guid guidParent = null;
				String uriParent = null;

				VirtualMachineSnapshotInfo vmSnapInfo = vm.getSnapshotInfo();
				if (vmSnapInfo != null) {
					// No current snapshot leaves uriParent null, and the new snapshot becomes a
					// root.
					uriParent = toUri(vmSnapInfo.getCurrentSnapshot());
				}

				if (uriParent != null) {
					csParent = cacheManager.find(uriParent);
					if (csParent == null) {
						// Refreshes only on a cache miss, then looks the parent up once more.
						refreshCache(createOptions.getCommonOptions());
						csParent = cacheManager.find(uriParent);
					}
				}

				// If the current snapshot is still not cached, a placeholder is cached under its
				// URI so that the new snapshot has a parent GUID. A later refreshCache finds it by
				// that URI and corrects its parent.
				if (csParent == null) {
					if (uriParent != null) {
						Snapshot snapParent = makeForeignSnap(null, createOptions.getCommonOptions());
						guidParent = snapParent.getSnapshotId();
						csParent = new CachedSnap();
						csParent.setSnap(snapParent);
						csParent.setUri(uriParent);
						cacheManager.add(csParent);
					}
				} else {
					guidParent = csParent.getSnap().getSnapshotId();
				}

				// The record's create time is taken here, before the VM call, not from the VM.
				Snapshot snapNew = new Snapshot();
				snapNew.setOptions(ssHelper.clone(createOptions));
				snapNew.setSnapshotId(ssHelper.newGuid(ssHelper.newId()));
				snapNew.setParentId(guidParent);
				snapNew.setCreateTime(DateTimeOffsetHelper.getDateTimeOffsetNow());
				snapNew.setResult(SnapshotCreationResult.GOOD);

				IVimTask task = vm.createSnapshot(createOptions.getName(), createOptions.getComment());
				Map<String,Object> propertyMap = task.retrieveLocalProperties(Arrays.asList("info.result"));
				// A missing result gives toUri(null), which returns null, so the entry is cached
				// with a null URI. A result of another type throws ClassCastException and faults
				// the action.
				String uriNew = toUri((ManagedObjectReference)propertyMap.get("info.result"));

				CachedSnap csNew = new CachedSnap();
				csNew.setSnap(snapNew);
				csNew.setUri(uriNew);
				cacheManager.add(csNew);

				// Puts the new record into the status so the caller can read its GUID.
				statusCache.updateStatus(actionId, COMPLETED, snapNew, null);

			} catch (Exception e) {
				statusCache.updateStatus(actionId, FAULTED, null, null);
				jobLog.error("RunCreate.run", e);
			}
			// Runs after success and after the catch, but not after the early return from
			// startTask.
			disconnect();
		}
	}

	/**
	 * Validation failures throw IllegalArgumentException to the caller and queue nothing. The
	 * action's status is set only once the task starts.
	 */
	@Override
	public void create(String actionId, SnapshotCreateOptions createOptions) {

		// validate request

		checkSnapshotOptions(createOptions.getCommonOptions(), true);
		if (actionId == null || actionId.isEmpty()) {
			throw new IllegalArgumentException("actionId");
		}
		if (createOptions.getName() == null || createOptions.getName().isEmpty()) {
			throw new IllegalArgumentException("Snapshot Name");
		}

		executor.submit(new RunCreate(actionId, ssHelper.clone(createOptions)));
	}

	/**
	 * Finds the cached entry by GUID, refreshes the cache once on a miss, then reverts the VM to
	 * the entry's stored reference.
	 */
	class RunRevert implements Runnable {
		String actionId;
		SnapshotRevertOptions revertOptions;

		RunRevert(String actionId, SnapshotRevertOptions revertOptions) {
			this.actionId = actionId;
			this.revertOptions = revertOptions;
		}

		public void run() {
			Log jobLog = ssHelper.getJobLog(revertOptions.getCommonOptions(), log);
			try {
				jobLog.info("ESX.revert");

				if (startTask(actionId, revertOptions.getCommonOptions())) {
					return;
				}

				CachedSnap snap = cacheManager.find(revertOptions.getSnapshotId());
				if (snap == null) {
					refreshCache(revertOptions.getCommonOptions());
					snap = cacheManager.find(revertOptions.getSnapshotId());
				}
				if (snap == null) {
					ssHelper.getJobLog(revertOptions.getCommonOptions(), log).warn("revert cannot find snapshot: " +
															 revertOptions.getSnapshotId().getValue());
					// An unknown GUID ends as FAULTED with a warning; no exception reaches the
					// caller.
					statusCache.updateStatus(actionId, FAULTED, null, null);
				} else {
					vm.revertToSnapshot(toMor(snap.getUri()));
					statusCache.updateStatus(actionId, COMPLETED, null, null);
				}
			} catch (Exception e) {
				statusCache.updateStatus(actionId, FAULTED, null, null);
				jobLog.error("RunRevert.run", e);
			}
			disconnect();
		}
	}

	/**
	 * A null snapshot id or value throws inside the try and is reported, like an empty value, as
	 * "Snapshot ID".
	 */
	@Override
	public void revert(String actionId, SnapshotRevertOptions revertOptions) {

		// validate request

		checkSnapshotOptions(revertOptions.getCommonOptions(), true);
		if (actionId == null || actionId.isEmpty()) {
			throw new IllegalArgumentException("actionId");
		}
		try {
			if (revertOptions.getSnapshotId().getValue().isEmpty()) {
				throw new Exception();
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Snapshot ID");
		}

		executor.submit(new RunRevert(actionId, ssHelper.clone(revertOptions)));
	}

	/**
	 * Returns cached records in the status. When doRefreshCache is false the VM is never
	 * contacted: startTask gets null options, so there is no connect and no refresh.
	 */
	class RunList implements Runnable {
		String actionId;
		SnapshotListOptions listOptions;
		boolean doRefreshCache;

		RunList(String actionId, SnapshotListOptions listOptions, boolean doRefreshCache) {
			this.actionId = actionId;
			this.listOptions = listOptions;
			this.doRefreshCache = doRefreshCache;
		}

		public void run() {
			Log jobLog = ssHelper.getJobLog(listOptions.getCommonOptions(), log);
			try {
				jobLog.info("ESX.list doRefreshCache="+doRefreshCache);

				if (doRefreshCache) {
					if (startTask(actionId, listOptions.getCommonOptions())) {
						return;
					}
					refreshCache(listOptions.getCommonOptions());
				} else {
					if (startTask(actionId, null)) {
						return;
					}
				}

				// Filtering by listOptions is done by cacheManager.list.
				List<CachedSnap> cachedList = cacheManager.list(listOptions);
				ArrayOfSnapshot snapArray = new ArrayOfSnapshot();
				for (CachedSnap cachedSnap : cachedList) {
					snapArray.getSnapshot().add(cachedSnap.getSnap());
				}

				// The result array goes in the fourth argument; the snapshot slot stays null.
				statusCache.updateStatus(actionId, COMPLETED, null, snapArray);

			} catch (Exception e) {
				statusCache.updateStatus(actionId, FAULTED, null, null);
				jobLog.error("RunList.run", e);
			}
			disconnect();
		}
	}

	/**
	 * fromCache set to null or false means refresh, and only then are the connection fields
	 * required.
	 */
	@Override
	public void list(String actionId, SnapshotListOptions listOptions) {

		// validate request

		boolean doRefreshCache = true;
		if (listOptions.isFromCache() != null &&
			listOptions.isFromCache().equals(Boolean.TRUE))
		{
			doRefreshCache = false;
		}

		checkSnapshotOptions(listOptions.getCommonOptions(), doRefreshCache);
		if (actionId == null || actionId.isEmpty()) {
			throw new IllegalArgumentException("actionId");
		}

		executor.submit(new RunList(actionId, ssHelper.clone(listOptions), doRefreshCache));
	}

	/**
	 * Same lookup and refresh as RunRevert, then removes the snapshot from the VM and drops its
	 * cache entry.
	 */
	class RunDelete implements Runnable {
		String actionId;
		SnapshotDeleteOptions deleteOptions;

		RunDelete(String actionId, SnapshotDeleteOptions deleteOptions) {
			this.actionId = actionId;
			this.deleteOptions = deleteOptions;
		}

		public void run() {
			Log jobLog = ssHelper.getJobLog(deleteOptions.getCommonOptions(), log);
			try {
				jobLog.info("ESX.delete");

				if (startTask(actionId, deleteOptions.getCommonOptions())) {
					return;
				}

				CachedSnap snap = cacheManager.find(deleteOptions.getSnapshotId());
				if (snap == null) {
					refreshCache(deleteOptions.getCommonOptions());
					snap = cacheManager.find(deleteOptions.getSnapshotId());
				}
				if (snap == null) {
					ssHelper.getJobLog(deleteOptions.getCommonOptions(), log).warn("delete cannot find snapshot: " +
															 deleteOptions.getSnapshotId().getValue());
					statusCache.updateStatus(actionId, FAULTED, null, null);
				} else {
					vm.removeSnapshot(toMor(snap.getUri()));

					// Runs only after removeSnapshot returns; if the VM call throws, the entry
					// stays cached and the action is FAULTED.
					cacheManager.remove(deleteOptions.getSnapshotId());

					statusCache.updateStatus(actionId, COMPLETED, null, null);
				}
			} catch (Exception e) {
				statusCache.updateStatus(actionId, FAULTED, null, null);
				jobLog.error("RunDelete.run", e);
			}
			disconnect();
		}
	}

	@Override
	public void delete(String actionId, SnapshotDeleteOptions deleteOptions) {

		// validate request

		checkSnapshotOptions(deleteOptions.getCommonOptions(), true);
		if (actionId == null || actionId.isEmpty()) {
			throw new IllegalArgumentException("actionId");
		}
		// A null snapshot id or value is reported as "Snapshot ID", the same as an empty value.
		try {
			if (deleteOptions.getSnapshotId().getValue().isEmpty()) {
				throw new Exception();
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Snapshot ID");
		}

		executor.submit(new RunDelete(actionId, ssHelper.clone(deleteOptions)));
	}

	/**
	 * Logs and throws on the caller's thread; nothing is queued and no status is set.
	 */
	@Override
	public void mount(String actionId, SnapshotMountOptions mountOptions) {
		String tech = SnapshotBuildingBlockType.VSPHERE.toString();
		ssHelper.getJobLog(mountOptions.getCommonOptions(), log).error("mount is not supported by "+tech);
		throw new UnsupportedOperationException("mount not supported for "+tech);
	}
}
