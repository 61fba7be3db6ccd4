/* Stand-in for the hypervisor: what a new virtual machine is made of. */
package com.selretec.vimwrapper;

import java.util.List;

public class VimCreationInfo {

	public enum VirtualNicType {
		DEFAULT, LEGACY, SYNTHETIC, E1000, PCNET32, VMXNET
	}

	private String name;
	private String guestId;
	private Integer numCPU;
	private long memoryMB;
	private boolean lsiLogicDriver;
	private VirtualNicType nicType;
	private List<String> nicMapping;
	private IVimDatastore location;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGuestId(String guestId) {
		this.guestId = guestId;
	}

	public void setNumCPU(Integer numCPU) {
		this.numCPU = numCPU;
	}

	public void setMemoryMB(long memoryMB) {
		this.memoryMB = memoryMB;
	}

	public void setLsiLogicDriver(boolean lsiLogicDriver) {
		this.lsiLogicDriver = lsiLogicDriver;
	}

	public void setNicType(VirtualNicType nicType) {
		this.nicType = nicType;
	}

	public void setNicMapping(List<String> nicMapping) {
		this.nicMapping = nicMapping;
	}

	public IVimDatastore getLocation() {
		return location;
	}

	public void setLocation(IVimDatastore location) {
		this.location = location;
	}
}
