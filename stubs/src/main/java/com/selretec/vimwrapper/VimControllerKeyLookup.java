/* Stand-in for the hypervisor: finds the controller of a SCSI bus. */
package com.selretec.vimwrapper;

import java.util.List;

public class VimControllerKeyLookup {

	private final List<ScsiTuple_Bus_UnitNumber_ControllerKey> controllers;

	public VimControllerKeyLookup(List<ScsiTuple_Bus_UnitNumber_ControllerKey> controllers) {
		this.controllers = controllers;
	}

	/** Null when the bus has no controller yet; attaching a disk on it adds one. */
	public Integer findControllerKeyForBus(int bus) {
		for (ScsiTuple_Bus_UnitNumber_ControllerKey controller : controllers) {
			if (controller.getBus() == bus) {
				return controller.getControllerKey();
			}
		}
		return null;
	}
}
