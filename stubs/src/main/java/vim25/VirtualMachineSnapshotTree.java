/* Stand-in for the hypervisor: one snapshot of a virtual machine and the snapshots taken after it. */
package vim25;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class VirtualMachineSnapshotTree {

	private ManagedObjectReference snapshot;
	private String name;
	private String description;
	private XMLGregorianCalendar createTime;
	/**
	 * Written as child elements, where vim25 names them childSnapshotList; the vim25 tree also
	 * holds the machine, its state and a quiesced flag.
	 */
	@XmlElement(name = "child")
	private List<VirtualMachineSnapshotTree> childSnapshotList;

	public ManagedObjectReference getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(ManagedObjectReference snapshot) {
		this.snapshot = snapshot;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public XMLGregorianCalendar getCreateTime() {
		return createTime;
	}

	public void setCreateTime(XMLGregorianCalendar createTime) {
		this.createTime = createTime;
	}

	public List<VirtualMachineSnapshotTree> getChildSnapshotList() {
		if (childSnapshotList == null) {
			childSnapshotList = new ArrayList<VirtualMachineSnapshotTree>();
		}
		return childSnapshotList;
	}
}
