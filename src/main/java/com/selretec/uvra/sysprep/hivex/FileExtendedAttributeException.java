/*
 * Checked exception thrown when NTFS attribute or junction operations fail.
 */
package com.selretec.uvra.sysprep.hivex;

public class FileExtendedAttributeException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public FileExtendedAttributeException(String msg) {
		super(msg);
	}

}
