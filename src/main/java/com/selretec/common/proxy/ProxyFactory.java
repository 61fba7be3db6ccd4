/*
 * Subclasses pick the scheme and call endpointAddress. Each factory starts with its own
 * CXFAdapter, setCommAdapter replaces it, and closeConnection goes to whichever adapter is
 * current.
 */
package com.selretec.common.proxy;

/**
 * Makes client proxies of a service contract for a server; the comm adapter carries the transport switches.
 */
public abstract class ProxyFactory {

	private static final int MANAGEMENT_PORT = 6325;

	private CommAdapter commAdapter = new CXFAdapter();

	public void setCommAdapter(CommAdapter commAdapter) {
		this.commAdapter = commAdapter;
	}

	protected CommAdapter getCommAdapter() {
		return commAdapter;
	}

	public abstract Object getProxy(Class<?> contract, ServerCredentials credentials);

	public void closeConnection(Object port) {
		commAdapter.closeConnection(port);
	}

	/**
	 * Each contract is served at its own path on the server's management port, 6325 unless the
	 * credentials name another.
	 */
	protected static String endpointAddress(String scheme, Class<?> contract, ServerCredentials credentials) {
		int port = credentials.getPort() > 0 ? credentials.getPort() : MANAGEMENT_PORT;
		return scheme + "://" + credentials.getAddress() + ":" + port + "/" + contract.getSimpleName();
	}
}
