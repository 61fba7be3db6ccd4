/* Stand-in for the hypervisor: a virtual machine, its SCSI slots, disks, power and snapshots. */
package com.selretec.vimwrapper;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

import vim25.ManagedObjectReference;
import vim25.VirtualDisk;
import vim25.VirtualMachineSnapshotInfo;

public interface IVimVm {

	enum VmRole {
		Replica, Appliance
	}

	String getName();

	String getUuid();

	void powerOn() throws Exception;

	void powerOff() throws Exception;

	List<ScsiTuple_Bus_UnitNumber_ControllerKey> retrieveScsiControllersInfo();

	List<ScsiTuple_Bus_UnitNumber_ControllerKey> computeAvailableScsiSlots();

	List<VimVmdkProperties> retrieveVimVmdkProperties();

	void createVirtualDisks(List<VimDiskInfo> disks) throws Exception;

	void addVirtualDisks(List<VimDiskInfo> disks, VmRole role) throws Exception;

	void detachVirtualDisks(Collection<VirtualDisk> disks);

	Multimap<String, VirtualDisk> retrieveVirtualDisksByVmdkFileName(List<String> fileNames);

	VirtualMachineSnapshotInfo getSnapshotInfo();

	IVimTask createSnapshot(String name, String description) throws Exception;

	void revertToSnapshot(ManagedObjectReference snapshot) throws Exception;

	void removeSnapshot(ManagedObjectReference snapshot) throws Exception;
}
