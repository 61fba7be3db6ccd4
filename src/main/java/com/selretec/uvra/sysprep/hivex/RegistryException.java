/*
 * Checked exception for hive open, lookup, access-denied and native registry failures.
 */
package com.selretec.uvra.sysprep.hivex;

public class RegistryException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public RegistryException(String msg) {
		super(msg);
	}
}
