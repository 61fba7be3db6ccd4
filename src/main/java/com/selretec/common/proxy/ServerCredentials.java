/*
 * A mutable holder, built either empty and filled by setters or all at once. Equality and hash
 * cover all five fields, password included, and accept null strings. Two credentials are equal
 * only when every field matches.
 */
package com.selretec.common.proxy;

import com.google.common.base.Objects;

/**
 * Address, port and login of a remote service.
 */
public class ServerCredentials {

	private String address;
	/**
	 * 0 or less makes ProxyFactory use the default management port.
	 */
	private int port;
	private String userName;
	private String domain;
	private String password;

	public ServerCredentials() {
	}

	/**
	 * Port comes last, after the password, unlike the field order.
	 */
	public ServerCredentials(String address, String userName, String domain, String password, int port) {
		this.address = address;
		this.userName = userName;
		this.domain = domain;
		this.password = password;
		this.port = port;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServerCredentials)) {
			return false;
		}
		ServerCredentials other = (ServerCredentials) obj;
		return Objects.equal(address, other.address) && port == other.port
				&& Objects.equal(userName, other.userName) && Objects.equal(domain, other.domain)
				&& Objects.equal(password, other.password);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(address, port, userName, domain, password);
	}
}
