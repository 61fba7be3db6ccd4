/* Stand-in for the hypervisor: a disk file on a SCSI slot of a virtual machine. */
package com.selretec.vimwrapper;

public class VimVmdkProperties {

	private final int busNumber;
	private final int unitNumber;
	private final String fileName;

	public VimVmdkProperties(int busNumber, int unitNumber, String fileName) {
		this.busNumber = busNumber;
		this.unitNumber = unitNumber;
		this.fileName = fileName;
	}

	public int getBusNumber() {
		return busNumber;
	}

	public int getUnitNumber() {
		return unitNumber;
	}

	public String getFileName() {
		return fileName;
	}
}
