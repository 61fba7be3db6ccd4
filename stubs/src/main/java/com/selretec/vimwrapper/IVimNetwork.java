/* Stand-in for the hypervisor: a network of a host. */
package com.selretec.vimwrapper;

public interface IVimNetwork {

	String getName();
}
