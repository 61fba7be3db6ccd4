/*
 * Both methods look up credentials in the store by job id and role, and throw
 * IllegalStateException when there is no entry. createDotNetProxy replaces the stored address with
 * the caller's and uses the injected authenticated factory. createProxy keeps the stored address
 * and uses whatever factory it is given.
 */
package com.selretec.common.proxy;

import com.selretec.annotations.DoubleTakeAuthenticated;
import com.selretec.common.utils.persistence.CredentialStore;

import javax.inject.Inject;

import org.datacontract.schemas._2004._07.doubletake.ServiceConnectionParameters;

/**
 * Makes proxies to the servers of a job with the credentials stored for the job under a role:
 * the source, the appliance or the hypervisor.
 */
public class ServiceGateway {

	private final CredentialStore credentialStore;
	private final ProxyFactory dotNetProxyFactory;

	@Inject
	public ServiceGateway(CredentialStore credentialStore, @DoubleTakeAuthenticated ProxyFactory dotNetProxyFactory) {
		this.credentialStore = credentialStore;
		this.dotNetProxyFactory = dotNetProxyFactory;
	}

	/**
	 * A proxy to the contract at the given address, logging in with the job's credentials for the
	 * role.
	 */
	public <T> T createDotNetProxy(Class<T> contract, String jobId, String address, String role) {
		ServerCredentials credentials = storedCredentials(jobId, role);
		// storedCredentials builds a new ServerCredentials on every call, so overwriting its
		// address does not change the stored entry.
		credentials.setAddress(address);
		return contract.cast(dotNetProxyFactory.getProxy(contract, credentials));
	}

	/**
	 * A proxy from the given factory to the address stored for the job under the role.
	 */
	public Object createProxy(ProxyFactory factory, Class<?> contract, String jobId, String role) {
		return factory.getProxy(contract, storedCredentials(jobId, role));
	}

	private ServerCredentials storedCredentials(String jobId, String role) {
		ServiceConnectionParameters parameters = credentialStore.find(jobId, role);
		if (parameters == null) {
			throw new IllegalStateException("No " + role + " credentials are stored for job " + jobId);
		}
		return svcConnectionParamsToSvrCreds(parameters);
	}

	/**
	 * Copies the five fields one to one; port is passed last to match the constructor.
	 */
	public static ServerCredentials svcConnectionParamsToSvrCreds(ServiceConnectionParameters parameters) {
		return new ServerCredentials(parameters.getAddress(), parameters.getUserName(), parameters.getDomain(),
				parameters.getPassword(), parameters.getPort());
	}
}
