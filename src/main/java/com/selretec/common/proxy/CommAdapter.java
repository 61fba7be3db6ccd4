/*
 * The proxy factories set the switches in their constructors, before any createProxy call;
 * closeConnection takes back a proxy that createProxy returned.
 */
package com.selretec.common.proxy;

/**
 * Transport of the client proxies: the switches the callers set, and the proxy for an endpoint address.
 */
public interface CommAdapter {

	void setLoggingOn(boolean on);

	void setSslCertIgnoranceOn(boolean on);

	void setUsernameTokenSecurityOn(boolean on);

	void setCookieFeatureOn(boolean on);

	<T> T createProxy(Class<T> contract, String endpointAddress, ServerCredentials credentials);

	void closeConnection(Object port);
}
