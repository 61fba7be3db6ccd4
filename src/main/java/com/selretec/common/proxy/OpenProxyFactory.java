/*
 * Leaves the adapter's switches at their defaults and builds an http address from the credentials'
 * address and port.
 */
package com.selretec.common.proxy;

/**
 * Proxies over plain http, for services that ask no login.
 */
public class OpenProxyFactory extends ProxyFactory {

	@Override
	public Object getProxy(Class<?> contract, ServerCredentials credentials) {
		return getCommAdapter().createProxy(contract, endpointAddress("http", contract, credentials), credentials);
	}
}
