/* Stand-in for the hypervisor: the client of a logged-in session, which finds hosts and virtual machines. */
package com.selretec.vimwrapper;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.NoSuchElementException;

import vim25.VimPortType;

public class VimService {

	private VimPortType vim;
	private VimInventory inventory;

	public VimPortType getVim() {
		return vim;
	}

	public void setVim(VimPortType vim) {
		this.vim = vim;
	}

	public void init() {
		inventory = (VimInventory) vim;
	}

	public Map<String, IVimHost> getRootHostsMap() {
		Map<String, IVimHost> result = Maps.newLinkedHashMap();
		for (VimHost host : inventory.getHosts()) {
			result.put(host.getName(), host);
		}
		return result;
	}

	public IVimVm retrieveVmByName(String name) {
		for (VimHost host : inventory.getHosts()) {
			for (IVimVm vm : host.retrieveVms()) {
				if (vm.getName().equals(name)) {
					return vm;
				}
			}
		}
		throw new NoSuchElementException("No virtual machine named " + name);
	}

	public IVimVm retrieveVmByUuid(String uuid) {
		for (VimHost host : inventory.getHosts()) {
			for (IVimVm vm : host.retrieveVms()) {
				if (vm.getUuid().equalsIgnoreCase(uuid)) {
					return vm;
				}
			}
		}
		throw new NoSuchElementException("No virtual machine with UUID " + uuid);
	}
}
