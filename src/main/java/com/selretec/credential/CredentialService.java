package com.selretec.credential;

import com.doubletake.common.contract.managmentservice.IManagementService;
import com.selretec.annotations.DoubleTakeAuthenticated;
import com.selretec.common.proxy.ProxyFactory;
import com.selretec.common.proxy.ServerCredentials;
import com.selretec.common.proxy.ServiceGateway;
import com.selretec.job.IJob;
import com.selretec.uvra.domain.VimProxyFactory;
import com.selretec.vimwrapper.VimService;

import java.util.List;

import javax.inject.Inject;
import javax.xml.ws.soap.SOAPFaultException;

import org.datacontract.schemas._2004._07.doubletake.ServiceConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;

/**
 * Checks credentials with live calls and passes all storage work to CredentialManagerForJobs.
 */
public class CredentialService {

	private final CredentialManagerForJobs credentialManager;
	private final ProxyFactory dotNetProxyFactory;
	private final VimProxyFactory vimProxyFactory;
	
	@Inject
	CredentialService (@DoubleTakeAuthenticated ProxyFactory dotNetProxyFactory, 
			CredentialManagerForJobs credentialManager, VimProxyFactory vimProxyFactory) {
		this.dotNetProxyFactory = dotNetProxyFactory;
		this.credentialManager = credentialManager;
		this.vimProxyFactory = vimProxyFactory;
	}
	
	/***
	 * This method will be used to verify the credentials and return true if the credentials are right.
	 * This will be done by calling request and catching exceptions.
	 * @param job
	 * @return
	 */
	public boolean getProductInfoToVerifyCredentials (IJob job) {
		List<ServiceConnectionParameters> serviceConnectionParam = credentialManager.getCredentials(job.getId());
		// Indexes 0, 1 and 2 rely on the appliance, source, vmware order returned by
		// getCredentials.
		ServerCredentials updatedAppliancecredentials = ServiceGateway.svcConnectionParamsToSvrCreds(serviceConnectionParam.get(0));
		IManagementService applianceProxy = (IManagementService ) dotNetProxyFactory.getProxy(IManagementService.class, 
					updatedAppliancecredentials);
		try {
			applianceProxy.getProductInfo();
		}catch(Exception e) {
			if (isCredentialProblem(e)) {
				return false;
			}
		}
		
		ServerCredentials updatedSourcecredentials = ServiceGateway.svcConnectionParamsToSvrCreds(serviceConnectionParam.get(1));
		IManagementService sourceProxy = (IManagementService ) dotNetProxyFactory.getProxy(IManagementService.class, 
				updatedSourcecredentials);
		try {
			sourceProxy.getProductInfo();
		}catch(Exception e) {
			if (isCredentialProblem(e)) {
				return false;	
			} 
		}
		
		if (serviceConnectionParam.get(2) != null) {
			ServerCredentials updatedVimcredentials = ServiceGateway.svcConnectionParamsToSvrCreds(serviceConnectionParam.get(2));
			try {
				// The service is opened by job id and released at once; only whether it can be
				// opened is tested.
				VimService vimSvc = vimProxyFactory.getVimService(job.getId());
				vimProxyFactory.releaseVimService(vimSvc);
			}catch(Exception e) {
				return false;
			}
		}
		return true;
	}
	
	/***
	 * This method updates the credentials for the job in the store.
	 * @param jobId
	 * @param jobCredentials
	 */
	public void updateCredentialsOfJob(String jobId, JobCredentials jobCredentials) {
		// The stored address and port are kept; only the other fields change.
		credentialManager.updateCredentials(jobId, jobCredentials);
	}
	
	/***
	 * This method removes the credentials of the job from the store.
	 * @param jobId
	 */
	public void removeCredentialsOfJob (String jobId) {
		credentialManager.deleteCredentials(jobId);
	}
	
	/***
	 * This method returns credentials of the job which includes appliance, ES and vim.
	 * @param jobId
	 * @return List<ServiceConnectionParameters>
	 */
	public List<ServiceConnectionParameters> getCredentialsForJob(String jobId) {
		return credentialManager.getCredentials(jobId);
	}
	
	/***
	 * This method stores credentials in the store.
	 * @param id
	 * @param jobCredentials
	 */
	public void storeCredentials(String id, JobCredentials jobCredentials) {
		credentialManager.storeCredentials(id, jobCredentials);
	}
	
	/***
	 * This method returns the appliance credential.
	 * @param id
	 * @return
	 */
	public ServiceConnectionParameters getCredentialOfJobBasedOnAppliance(String id) {
		return credentialManager.getCredentialOfJobBasedOnAppliance(id);
	}
	
	private boolean isCredentialProblem(Exception e) {
		if (e instanceof SOAPFaultException) {
			// Matching is on a substring of the fault text, so a fault worded differently is not
			// counted as a credential problem.
			return e.getMessage().contains("The security token could not be authenticated or authorized");
		} 
		return false;
	}
	
}
