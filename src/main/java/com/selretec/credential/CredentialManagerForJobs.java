/*
 * Keeps a job's connection credentials in a CredentialStore under the job id, each tagged with a
 * server type of "source", "appliance" or "vmware". storeCredentials clears every entry for the
 * id, then writes the source and appliance entries and, when there is one, the first of the other
 * connection parameters as the vmware entry. updateCredentials swaps in new parameters type by
 * type but keeps the stored address and port, so it relies on an earlier storeCredentials for the
 * same id. The getters read entries back by id and type.
 */
package com.selretec.credential;

import com.selretec.common.utils.persistence.CredentialStore;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.datacontract.schemas._2004._07.doubletake.ServiceConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;

public class CredentialManagerForJobs {
	
	/**
	 * All reads and writes below go through this store and are keyed by the job id together with
	 * one of the three type strings.
	 */
	private final CredentialStore store;
	
	@Inject
	CredentialManagerForJobs(CredentialStore store) {
		this.store = store;	
	}
	
	/***
	 * This method stores credentials for the job in store
	 * @param id
	 * @param jobCredentials
	 */
	public void storeCredentials(String id, JobCredentials jobCredentials) {
		// Clearing first means a second store for the same id replaces the earlier entries instead
		// of adding to them.
		store.removeCredentialsById(id);
		ServiceConnectionParameters sourceCredential = jobCredentials.getSourceConnectionParameters();
		ServiceConnectionParameters applianceCredential = jobCredentials.getTargetConnectionParameters();
		ServiceConnectionParameters vimCredential = null;
		// Only the first entry of the other-connection list is used. A null holder or an empty
		// list leaves vimCredential null, so no vmware entry is written.
		if (jobCredentials.getOtherConnectionParameters() != null && 
				!jobCredentials.getOtherConnectionParameters().getServiceConnectionParameters().isEmpty()) {
			vimCredential = jobCredentials.getOtherConnectionParameters().getServiceConnectionParameters().get(0);
		}
		createCredentialEntry(id, sourceCredential, applianceCredential, vimCredential);
	}
	
	/***
	 * This method creates an entry with tuple  id, credential, serverType.
	 * @param id
	 * @param sourceCredential
	 * @param applianceCredential
	 * @param vimCredential
	 */
	private void createCredentialEntry (String id, ServiceConnectionParameters sourceCredential, 
			ServiceConnectionParameters applianceCredential, ServiceConnectionParameters vimCredential) {
		// Source and appliance are added whatever value the job credentials gave. The type strings
		// must match the ones that find and remove use elsewhere in this class.
		store.addCredential(id, sourceCredential, "source");
		store.addCredential(id, applianceCredential, "appliance");
		if (vimCredential != null) {
			store.addCredential(id, vimCredential, "vmware");
		}
	}
	
	/***
	 * This method updates the credentials for a job in the store.
	 * @param id
	 * @param jobCredentials
	 */
	public void updateCredentials(String id, JobCredentials jobCredentials) {
		ServiceConnectionParameters sourceCredential = jobCredentials.getSourceConnectionParameters();
		ServiceConnectionParameters applianceCredential = jobCredentials.getTargetConnectionParameters();
		ServiceConnectionParameters esxCredential = null;
		if (jobCredentials.getOtherConnectionParameters() != null
				&& !jobCredentials.getOtherConnectionParameters().getServiceConnectionParameters().isEmpty()) {
			esxCredential = jobCredentials.getOtherConnectionParameters().getServiceConnectionParameters().get(0);
		}
		if (sourceCredential != null) {
			ServiceConnectionParameters sourceCredentialStored = store.find(id, "source");
			// The new parameters inherit the stored port and address, so an update can change
			// other fields but never the endpoint. The old entry is removed by its stored address
			// before the new one is added.
			sourceCredential.setPort(sourceCredentialStored.getPort());
			sourceCredential.setAddress(sourceCredentialStored.getAddress());
			store.remove(id, sourceCredentialStored.getAddress(), "source");
			store.addCredential(id, sourceCredential, "source");
		} 
		if (applianceCredential != null) {
			ServiceConnectionParameters applianceCredentialStored = store.find(id, "appliance");
			applianceCredential.setPort(applianceCredentialStored.getPort());
			applianceCredential.setAddress(applianceCredentialStored.getAddress());
			store.remove(id, applianceCredentialStored.getAddress(), "appliance");
			store.addCredential(id, applianceCredential, "appliance");
		} 
		if (esxCredential != null) {
			ServiceConnectionParameters esxCredentialStored = store.find(id, "vmware");
			// Unlike source and appliance, vmware is updated only when an entry already exists, so
			// an update cannot add a vmware entry that the earlier store did not write.
			if (esxCredentialStored != null) {
				esxCredential.setAddress(esxCredentialStored.getAddress());
				esxCredential.setPort(esxCredentialStored.getPort());
				store.remove(id, esxCredentialStored.getAddress(), "vmware");
				store.addCredential(id, esxCredential, "vmware");
			}
		} 
	}
	
	/***
	 * Removes the credentials based on job id
	 * @param id
	 */
	public void deleteCredentials(String id) {
		store.removeCredentialsById(id);
	}
	
	/***
	 * Retrives credentials of the job based on appliance type.
	 * @param id
	 * @return ServiceConnectionParameters
	 */
	public ServiceConnectionParameters getCredentialOfJobBasedOnAppliance(String id) {
		ServiceConnectionParameters applianceCredentialStored = store.find(id, "appliance");
		return applianceCredentialStored;
	}
	
	/***
	 * Retrives the appliance, source and ESX credentials of the job, in that order.
	 * @param id
	 * @return
	 */
	public List<ServiceConnectionParameters> getCredentials (String id) {
		// The list always has three slots in a fixed order: 0 appliance, 1 source, 2 vmware.
		// Callers index it directly; CredentialService reads slot 2 and skips the VIM check when
		// that slot is null.
		List<ServiceConnectionParameters> connectionParam = new ArrayList<ServiceConnectionParameters> ();
		connectionParam.add (store.find(id, "appliance"));
		connectionParam.add (store.find(id, "source"));
		connectionParam.add (store.find(id, "vmware"));
		return connectionParam;
	}
}
