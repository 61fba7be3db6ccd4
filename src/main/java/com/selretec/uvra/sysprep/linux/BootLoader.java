package com.selretec.uvra.sysprep.linux;

/**
 * Boot loader
 */
public interface BootLoader {
	/**
	 * Returns the boot loader name
	 * 
	 * @return the name
	 */
	String getName();

	/**
	 * Installs the boot loader
	 * 
	 * @param bootDevice
	 *            the boot device
	 */
	void install(String bootDevice);
}
