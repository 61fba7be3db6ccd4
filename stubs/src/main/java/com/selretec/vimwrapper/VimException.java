/* Stand-in for the hypervisor: a failed call to it. */
package com.selretec.vimwrapper;

public class VimException extends RuntimeException {

	public VimException(String message) {
		super(message);
	}
}
