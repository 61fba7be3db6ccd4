/*
 * Stand-in for the hypervisor: a virtual machine, with its SCSI controllers (key 1000 + bus, on unit 7
 * of their bus), the disks on their slots, its power and its snapshots. A snapshot keeps a sparse copy
 * of each disk file beside it, "<disk file>.<snapshot>".
 */
package com.selretec.vimwrapper;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.datatype.DatatypeFactory;

import vim25.FileFaultFaultMsg;
import vim25.InsufficientResourcesFaultFaultMsg;
import vim25.InvalidStateFaultMsg;
import vim25.ManagedObjectReference;
import vim25.RuntimeFaultFaultMsg;
import vim25.VirtualDisk;
import vim25.VirtualMachineSnapshotInfo;
import vim25.VirtualMachineSnapshotTree;
import vim25.VmConfigFaultFaultMsg;

@XmlAccessorType(XmlAccessType.FIELD)
public class VimVm implements IVimVm {

	private static final int CONTROLLER_UNIT = 7;
	private static final int UNITS_PER_BUS = 16;
	private static final int MAX_BUSES = 4;

	@XmlAttribute
	private String name;
	@XmlAttribute
	private String uuid;
	@XmlAttribute
	private boolean poweredOn;
	@XmlAttribute
	@XmlList
	private List<Integer> controllers = Lists.newArrayList();
	@XmlElement(name = "disk")
	private List<VirtualDisk> disks = Lists.newArrayList();
	@XmlElement(name = "snapshot")
	private List<VirtualMachineSnapshotTree> snapshots = Lists.newArrayList();
	private ManagedObjectReference currentSnapshot;
	@XmlTransient
	private VimHost host;

	VimVm() {
	}

	VimVm(VimHost host, VimCreationInfo info) {
		this.host = host;
		name = info.getName();
		uuid = UUID.randomUUID().toString();
		controllers.add(0);
	}

	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		host = (VimHost) parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	boolean isPoweredOn() {
		return poweredOn;
	}

	VimHost getHost() {
		return host;
	}

	@Override
	public void powerOn() throws Exception {
		setPower(true);
	}

	@Override
	public void powerOff() throws Exception {
		setPower(false);
	}

	private void setPower(boolean on) throws Exception {
		synchronized (host.getInventory()) {
			if (poweredOn == on) {
				throw new InvalidStateFaultMsg("The attempted operation cannot be performed in the current state (Powered " + (on ? "on" : "off") + ").");
			}
			poweredOn = on;
			host.getInventory().save();
		}
	}

	@Override
	public List<ScsiTuple_Bus_UnitNumber_ControllerKey> retrieveScsiControllersInfo() {
		synchronized (host.getInventory()) {
			List<ScsiTuple_Bus_UnitNumber_ControllerKey> result = Lists.newArrayList();
			for (int bus : controllers) {
				result.add(new ScsiTuple_Bus_UnitNumber_ControllerKey(bus, CONTROLLER_UNIT, 1000 + bus));
			}
			return result;
		}
	}

	@Override
	public List<ScsiTuple_Bus_UnitNumber_ControllerKey> computeAvailableScsiSlots() {
		synchronized (host.getInventory()) {
			List<ScsiTuple_Bus_UnitNumber_ControllerKey> result = Lists.newArrayList();
			for (int bus : controllers) {
				for (int unit = 0; unit < UNITS_PER_BUS; unit++) {
					if (unit != CONTROLLER_UNIT && findDisk(bus, unit) == null) {
						result.add(new ScsiTuple_Bus_UnitNumber_ControllerKey(bus, unit, 1000 + bus));
					}
				}
			}
			return result;
		}
	}

	@Override
	public List<VimVmdkProperties> retrieveVimVmdkProperties() {
		synchronized (host.getInventory()) {
			List<VimVmdkProperties> result = Lists.newArrayList();
			for (VirtualDisk disk : disks) {
				result.add(new VimVmdkProperties(disk.getControllerKey() - 1000, disk.getUnitNumber(), disk.getFileName()));
			}
			return result;
		}
	}

	/** Makes each disk a sparse file in this machine's folder on the disk's datastore, on its replica slot. */
	@Override
	public void createVirtualDisks(List<VimDiskInfo> diskInfos) throws Exception {
		synchronized (host.getInventory()) {
			for (VimDiskInfo info : diskInfos) {
				String fileName = "[" + info.getDatastoreName() + "] " + name + "/" + info.getFile();
				File file = host.file(fileName);
				if (file.exists()) {
					throw new FileFaultFaultMsg("File " + fileName + " already exists");
				}
				long size = info.getSizeMB() * 1024 * 1024;
				IVimDatastore datastore = host.datastore(fileName);
				if (datastore.getFreeSpace() < size) {
					throw new InsufficientResourcesFaultFaultMsg("Insufficient disk space on datastore '" + datastore.getName() + "'.");
				}
				attach(fileName, info.getReplicaBus(), info.getReplicaUnitNumber());
				file.getParentFile().mkdirs();
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				try {
					raf.setLength(size);
				} finally {
					raf.close();
				}
			}
			host.getInventory().save();
		}
	}

	@Override
	public void addVirtualDisks(List<VimDiskInfo> diskInfos, VmRole role) throws Exception {
		synchronized (host.getInventory()) {
			for (VimDiskInfo info : diskInfos) {
				if (!host.file(info.getFullFile()).isFile()) {
					throw new FileFaultFaultMsg("File " + info.getFullFile() + " was not found");
				}
				if (role == VmRole.Appliance) {
					attach(info.getFullFile(), info.getApplianceBus(), info.getApplianceUnitNumber());
				} else {
					attach(info.getFullFile(), info.getReplicaBus(), info.getReplicaUnitNumber());
				}
			}
			host.getInventory().save();
		}
	}

	/** A bus without a controller gets one. */
	private void attach(String fileName, int bus, int unit) throws VmConfigFaultFaultMsg {
		if (bus < 0 || bus >= MAX_BUSES || unit < 0 || unit >= UNITS_PER_BUS || unit == CONTROLLER_UNIT || findDisk(bus, unit) != null) {
			throw new VmConfigFaultFaultMsg("SCSI slot (" + bus + ":" + unit + ") of " + name + " cannot take " + fileName);
		}
		if (!controllers.contains(bus)) {
			controllers.add(bus);
		}
		VirtualDisk disk = new VirtualDisk();
		disk.setControllerKey(1000 + bus);
		disk.setUnitNumber(unit);
		disk.setFileName(fileName);
		disks.add(disk);
	}

	private VirtualDisk findDisk(int bus, int unit) {
		for (VirtualDisk disk : disks) {
			if (disk.getControllerKey() == 1000 + bus && disk.getUnitNumber() == unit) {
				return disk;
			}
		}
		return null;
	}

	/** Null entries, names found on no disk, are skipped. */
	@Override
	public void detachVirtualDisks(Collection<VirtualDisk> toDetach) {
		synchronized (host.getInventory()) {
			disks.removeAll(toDetach);
			try {
				host.getInventory().save();
			} catch (Exception e) {
				throw new VimException("Cannot save the state of " + name + ": " + e);
			}
		}
	}

	/** One entry a name: the disk with that file, or null. */
	@Override
	public Multimap<String, VirtualDisk> retrieveVirtualDisksByVmdkFileName(List<String> fileNames) {
		synchronized (host.getInventory()) {
			Multimap<String, VirtualDisk> result = ArrayListMultimap.create();
			for (String fileName : fileNames) {
				VirtualDisk found = null;
				for (VirtualDisk disk : disks) {
					if (disk.getFileName().equals(fileName)) {
						found = disk;
					}
				}
				result.put(fileName, found);
			}
			return result;
		}
	}

	/** Null while the machine has no snapshot. */
	@Override
	public VirtualMachineSnapshotInfo getSnapshotInfo() {
		synchronized (host.getInventory()) {
			if (snapshots.isEmpty()) {
				return null;
			}
			VirtualMachineSnapshotInfo info = new VirtualMachineSnapshotInfo();
			info.getRootSnapshotList().addAll(snapshots);
			info.setCurrentSnapshot(currentSnapshot);
			return info;
		}
	}

	/** The new snapshot is a child of the current one and becomes current. */
	@Override
	public IVimTask createSnapshot(String snapshotName, String description) throws Exception {
		synchronized (host.getInventory()) {
			final VirtualMachineSnapshotTree tree = new VirtualMachineSnapshotTree();
			tree.setSnapshot(new ManagedObjectReference());
			tree.getSnapshot().setType("VirtualMachineSnapshot");
			tree.getSnapshot().setValue("snapshot-" + UUID.randomUUID());
			tree.setName(snapshotName);
			tree.setDescription(description);
			tree.setCreateTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
			for (VirtualDisk disk : disks) {
				copySparse(host.file(disk.getFileName()), snapshotFile(disk, tree.getSnapshot()));
			}
			VirtualMachineSnapshotTree current = findSnapshot(currentSnapshot);
			(current == null ? snapshots : current.getChildSnapshotList()).add(tree);
			currentSnapshot = tree.getSnapshot();
			host.getInventory().save();
			// The snapshot is already complete when this task is returned. The task answers only
			// the property info.result, with the new snapshot, and null for every other name, such
			// as info.state, where a hypervisor task reports queued, running, success or error.
			return new IVimTask() {
				@Override
				public Map<String, Object> retrieveLocalProperties(List<String> names) {
					Map<String, Object> result = Maps.newHashMap();
					for (String propertyName : names) {
						result.put(propertyName, propertyName.equals("info.result") ? tree.getSnapshot() : null);
					}
					return result;
				}
			};
		}
	}

	/** The disks of the machine get back the contents they had when the snapshot was taken. */
	@Override
	public void revertToSnapshot(ManagedObjectReference snapshot) throws Exception {
		synchronized (host.getInventory()) {
			VirtualMachineSnapshotTree tree = findSnapshot(snapshot);
			if (tree == null) {
				throw new RuntimeFaultFaultMsg("The snapshot " + describe(snapshot) + " of " + name + " does not exist.");
			}
			// Only the disk files are restored, and power is left as it is. On the hypervisor, a
			// revert can also change the machine's power state to match the snapshot.
			for (VirtualDisk disk : disks) {
				File copy = snapshotFile(disk, tree.getSnapshot());
				if (copy.exists()) {
					copySparse(copy, host.file(disk.getFileName()));
				}
			}
			currentSnapshot = tree.getSnapshot();
			host.getInventory().save();
		}
	}

	/** The snapshot's children take its place; if it was current, its parent becomes current. */
	@Override
	public void removeSnapshot(ManagedObjectReference snapshot) throws Exception {
		synchronized (host.getInventory()) {
			VirtualMachineSnapshotTree tree = findSnapshot(snapshot);
			if (tree == null) {
				throw new RuntimeFaultFaultMsg("The snapshot " + describe(snapshot) + " of " + name + " does not exist.");
			}
			VirtualMachineSnapshotTree parent = findParent(snapshots, tree);
			List<VirtualMachineSnapshotTree> siblings = parent == null ? snapshots : parent.getChildSnapshotList();
			siblings.addAll(siblings.indexOf(tree), tree.getChildSnapshotList());
			siblings.remove(tree);
			if (currentSnapshot != null && tree.getSnapshot().getValue().equals(currentSnapshot.getValue())) {
				currentSnapshot = parent == null ? null : parent.getSnapshot();
			}
			for (VirtualDisk disk : disks) {
				snapshotFile(disk, tree.getSnapshot()).delete();
			}
			host.getInventory().save();
		}
	}

	private String describe(ManagedObjectReference snapshot) {
		return snapshot == null ? "null" : snapshot.getValue();
	}

	private VirtualMachineSnapshotTree findSnapshot(ManagedObjectReference snapshot) {
		List<VirtualMachineSnapshotTree> todo = Lists.newArrayList(snapshots);
		while (snapshot != null && !todo.isEmpty()) {
			VirtualMachineSnapshotTree tree = todo.remove(0);
			if (tree.getSnapshot().getValue().equals(snapshot.getValue())) {
				return tree;
			}
			todo.addAll(tree.getChildSnapshotList());
		}
		return null;
	}

	private static VirtualMachineSnapshotTree findParent(List<VirtualMachineSnapshotTree> trees, VirtualMachineSnapshotTree child) {
		for (VirtualMachineSnapshotTree tree : trees) {
			if (tree.getChildSnapshotList().contains(child)) {
				return tree;
			}
			VirtualMachineSnapshotTree parent = findParent(tree.getChildSnapshotList(), child);
			if (parent != null) {
				return parent;
			}
		}
		return null;
	}

	private File snapshotFile(VirtualDisk disk, ManagedObjectReference snapshot) throws FileFaultFaultMsg {
		return new File(host.file(disk.getFileName()).getPath() + "." + snapshot.getValue());
	}

	private static void copySparse(File from, File to) throws IOException, InterruptedException {
		Process cp = new ProcessBuilder("cp", "--sparse=always", from.getPath(), to.getPath()).inheritIO().start();
		if (cp.waitFor() != 0) {
			throw new IOException("Cannot copy " + from + " to " + to);
		}
	}
}
