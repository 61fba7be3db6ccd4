/* Stand-in for the hypervisor: provisioning of a virtual disk. */
package com.selretec.vimwrapper;

public enum VirtualDiskType {
	FLAT, THICK, THIN
}
