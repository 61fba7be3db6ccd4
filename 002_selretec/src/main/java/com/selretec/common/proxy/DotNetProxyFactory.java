package com.selretec.common.proxy;

/**
 * Proxies over https that log in with a username token; the servers' certificates are made by
 * the servers themselves, so they are not checked unless another adapter is set.
 */
public class DotNetProxyFactory extends ProxyFactory {

	public DotNetProxyFactory() {
		CommAdapter adapter = new CXFAdapter();
		adapter.setSslCertIgnoranceOn(true);
		adapter.setUsernameTokenSecurityOn(true);
		setCommAdapter(adapter);
	}

	@Override
	public Object getProxy(Class<?> contract, ServerCredentials credentials) {
		return getCommAdapter().createProxy(contract, endpointAddress("https", contract, credentials), credentials);
	}
}
