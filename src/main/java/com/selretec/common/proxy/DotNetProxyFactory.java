/*
 * Turns on two switches of the default adapter at construction. An adapter given later through
 * setCommAdapter does not receive these settings and keeps whatever switches it already has.
 */
package com.selretec.common.proxy;

/**
 * Proxies over https that log in with a username token; the servers' certificates are made by
 * the servers themselves, so they are not checked unless another adapter is set.
 */
public class DotNetProxyFactory extends ProxyFactory {

	public DotNetProxyFactory() {
		getCommAdapter().setSslCertIgnoranceOn(true);
		getCommAdapter().setUsernameTokenSecurityOn(true);
	}

	@Override
	public Object getProxy(Class<?> contract, ServerCredentials credentials) {
		return getCommAdapter().createProxy(contract, endpointAddress("https", contract, credentials), credentials);
	}
}
