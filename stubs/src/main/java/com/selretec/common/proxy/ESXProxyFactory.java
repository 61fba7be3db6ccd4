/* Stand-in for the hypervisor: its ports are sessions with the in-process hypervisor, not remote proxies. */
package com.selretec.common.proxy;

import com.selretec.vimwrapper.VimInventory;

/**
 * getProxy ignores the contract class, and closeConnection does nothing.
 */
public class ESXProxyFactory extends ProxyFactory {

	@Override
	public Object getProxy(Class<?> contract, ServerCredentials credentials) {
		return VimInventory.login(credentials);
	}

	@Override
	public void closeConnection(Object port) {
	}
}
