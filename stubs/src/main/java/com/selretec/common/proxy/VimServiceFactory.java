/* Stand-in for the hypervisor: logs in to it and hands out a ready client. */
package com.selretec.common.proxy;

import com.selretec.vimwrapper.VimService;

import vim25.VimPortType;

/**
 * Every login makes a new VimService and initialises it.
 */
public class VimServiceFactory {

	public VimService login(ServerCredentials credentials) {
		VimService vimService = new VimService();
		vimService.setVim((VimPortType) new ESXProxyFactory().getProxy(VimPortType.class, credentials));
		vimService.init();
		return vimService;
	}
}
