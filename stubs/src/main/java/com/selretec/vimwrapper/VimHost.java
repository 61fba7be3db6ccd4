/* Stand-in for the hypervisor: a host of the inventory with its datastores, networks and virtual machines. */
package com.selretec.vimwrapper;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.io.FileUtils;

import vim25.FileFaultFaultMsg;
import vim25.InvalidStateFaultMsg;
import vim25.VmConfigFaultFaultMsg;

@XmlAccessorType(XmlAccessType.FIELD)
public class VimHost implements IVimHost {

	@XmlAttribute
	private String name;
	@XmlAttribute
	private String version;
	@XmlAttribute
	private int numOfCpu;
	@XmlAttribute
	private Long memoryMB;
	@XmlElement(name = "datastore")
	private List<VimDatastore> datastores = Lists.newArrayList();
	@XmlElement(name = "network")
	private List<VimNetwork> networks = Lists.newArrayList();
	@XmlElement(name = "vm")
	private List<VimVm> vms = Lists.newArrayList();
	@XmlTransient
	private VimInventory inventory;

	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		inventory = (VimInventory) parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public int getNumOfCpu() {
		return numOfCpu;
	}

	@Override
	public Long getMemoryMB() {
		return memoryMB;
	}

	@Override
	public List<IVimVm> retrieveVms() {
		synchronized (inventory) {
			return Lists.<IVimVm>newArrayList(vms);
		}
	}

	@Override
	public List<IVimDatastore> retrieveDatastores() {
		return Lists.<IVimDatastore>newArrayList(datastores);
	}

	@Override
	public List<IVimNetwork> retrieveNetworks() {
		return Lists.<IVimNetwork>newArrayList(networks);
	}

	/** The machine gets one SCSI controller, on bus 0, and its folder on the datastore named by the location. */
	@Override
	public void createVm(VimCreationInfo info, int timeoutMs) throws Exception {
		synchronized (inventory) {
			for (VimHost host : inventory.getHosts()) {
				for (VimVm vm : host.vms) {
					if (vm.getName().equals(info.getName())) {
						throw new VmConfigFaultFaultMsg("The name '" + info.getName() + "' already exists.");
					}
				}
			}
			if (info.getLocation() == null) {
				throw new VmConfigFaultFaultMsg("No datastore given for " + info.getName());
			}
			VimVm vm = new VimVm(this, info);
			FileUtils.forceMkdir(file("[" + info.getLocation().getName() + "] " + info.getName()));
			vms.add(vm);
			inventory.save();
		}
	}

	/** Deletes the machine and its folder on every datastore of the host: the disks made for it and their snapshots. */
	@Override
	public void destroyVm(IVimVm vm, int timeoutMs) throws Exception {
		synchronized (inventory) {
			VimVm machine = (VimVm) vm;
			if (machine.isPoweredOn()) {
				throw new InvalidStateFaultMsg("The attempted operation cannot be performed in the current state (Powered on).");
			}
			for (VimDatastore datastore : datastores) {
				FileUtils.deleteDirectory(new File(datastore.getUrl(), machine.getName()));
			}
			vms.remove(machine);
			inventory.save();
		}
	}

	VimInventory getInventory() {
		return inventory;
	}

	/** The datastore of a datastore path, "[datastore] folder/file.vmdk". */
	VimDatastore datastore(String datastorePath) throws FileFaultFaultMsg {
		for (VimDatastore datastore : datastores) {
			if (datastorePath.startsWith(datastore.getFormattedVolumeName())) {
				return datastore;
			}
		}
		throw new FileFaultFaultMsg("Invalid datastore path '" + datastorePath + "'.");
	}

	/** The local file of a datastore path. */
	File file(String datastorePath) throws FileFaultFaultMsg {
		return new File(datastore(datastorePath).getUrl(), DatastorePathnameHelper.trimDatastoreName(datastorePath));
	}
}
