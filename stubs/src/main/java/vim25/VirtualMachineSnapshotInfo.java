/* Stand-in for the hypervisor: the snapshot trees of a virtual machine. */
package vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineSnapshotInfo {

	private List<VirtualMachineSnapshotTree> rootSnapshotList;
	private ManagedObjectReference currentSnapshot;

	public List<VirtualMachineSnapshotTree> getRootSnapshotList() {
		if (rootSnapshotList == null) {
			rootSnapshotList = new ArrayList<VirtualMachineSnapshotTree>();
		}
		return rootSnapshotList;
	}

	public ManagedObjectReference getCurrentSnapshot() {
		return currentSnapshot;
	}

	public void setCurrentSnapshot(ManagedObjectReference currentSnapshot) {
		this.currentSnapshot = currentSnapshot;
	}
}
