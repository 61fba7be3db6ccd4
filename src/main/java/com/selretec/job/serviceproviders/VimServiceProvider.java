/*
 * Carries out VMware operations for one job on the replica VM and its ESX host: checking
 * credentials, creating, powering on and off, destroying and finding VMs, listing datastores and
 * reading the host version. The self-contained operations borrow a VimService from the proxy
 * factory through newVimService and return it in a finally block through releaseVimService, so the
 * service goes back even when the operation throws. Methods that take an outerScopeVimService use
 * a service the caller already holds and leave releasing it to the caller. Replica VMs are looked
 * up by display name through the gateway, using the job id and the stored VIM address. The
 * appliance VM is looked up by UUID.
 */
package com.selretec.job.serviceproviders;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.uvra.domain.VimProxyFactory;
import com.selretec.uvra.job.VimServiceGateway;
import com.selretec.vimwrapper.IVimDatastore;
import com.selretec.vimwrapper.IVimHost;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimCreationInfo;
import com.selretec.vimwrapper.VimService;

import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;

public class VimServiceProvider
{
    private static Log log = LoggingManager.getStaticLogger(VimServiceProvider.class);
	private final String jobId;
	private final String vimAddress;
	private final VimServiceGateway vimServiceGateway;
	private final String applianceUUID;
	private final VimProxyFactory vimProxyFactory;
	private final String replicaESXHostName; 
	
	   
	public VimServiceProvider (String jobId, String vimAddress, String replicaESXHostName, VimServiceGateway vimServiceGateway, String applianceUUID, VimProxyFactory vimProxyFactory)
	{
		this.jobId = jobId;
		this.vimAddress = vimAddress;
		this.replicaESXHostName = replicaESXHostName;
		this.vimServiceGateway = vimServiceGateway;
		this.applianceUUID = applianceUUID;
		this.vimProxyFactory = vimProxyFactory;
	}

	public VimService newVimService() 
	{
		log.info("Creating new VimService object");
		VimService result = null;
		try 
		{
			result = vimProxyFactory.getVimService(jobId);
		} 
		catch (Exception e)
		{
			// Throwables.propagate rethrows unchecked exceptions and errors as they are and wraps
			// checked ones in a RuntimeException, so a failure never falls through to return null.
			Throwables.propagate(e);
		}
		
		return result;
	}
	
    public void releaseVimService(VimService vimService)
    {
        // Null is accepted, so callers can release in a finally block even when newVimService
        // threw before the variable was assigned.
        if (vimService != null)
        {
            vimProxyFactory.releaseVimService( vimService );
            vimService = null;
        }
    }
	
	public String getApplianceUUID()
	{
		return applianceUUID;
	}
	
	public void checkVimCredentials() throws Exception
	{
		 // Credentials are checked only by obtaining a service: if the factory fails, its
		 // exception escapes; otherwise the service is released at once.
		 VimService vimService = null;
		 try {
			 vimService = newVimService();
		 } finally {
			 releaseVimService(vimService);
		 }
	}
	
	public IVimDatastore getStorageLocation(VimService outerScopeVimService, final String path) throws Exception 
	{
		IVimDatastore result = null;
    	IVimHost host = vimProxyFactory.createHostForReplicaCreation(outerScopeVimService,replicaESXHostName);
    	// Fails with IllegalStateException when the factory gives no host for the configured
    	// replica ESX host name.
    	Preconditions.checkState(host != null, "VimHost cannot be null");
    	List<IVimDatastore> location = host.retrieveDatastores();

    	result = computeStorageLocation(path, location);
    	return result;
	}
	
	public void CreateVm(VimCreationInfo vimCreateInfo) throws Exception
	{
		VimService vimService = null;
		try {
			vimService = newVimService();
			IVimHost host = vimProxyFactory.createHostForReplicaCreation(vimService ,replicaESXHostName);
			host.createVm(vimCreateInfo, 60 * 1000);
		} finally {
			releaseVimService(vimService);
		}		
	}
	
    private IVimDatastore computeStorageLocation(final String replicaVmPath, List<IVimDatastore> replicaVmDatastores) throws Exception 
    {
    	Predicate<IVimDatastore> isReplicaDatastore = new Predicate<IVimDatastore>(){
			@Override
			public boolean apply(IVimDatastore datastore) {

	        	// A datastore matches only when its URL equals the path exactly, character for
	        	// character.
	        	return datastore.getUrl().compareTo(replicaVmPath) == 0;
			}};
    	
    	// The null default makes find return null instead of throwing NoSuchElementException when
    	// nothing matches, so getStorageLocation can return null.
    	IVimDatastore foundDs = Iterables.find(replicaVmDatastores, isReplicaDatastore, null);
        
        return foundDs;
    }

	public void turnOffReplicaVm(String replicaDisplayName) throws Exception 
	{
		VimService vimService = null;
		 
		try {
			vimService = newVimService();
			// Unlike the existence checks, a failed lookup is not caught here, so powering off a
			// replica that cannot be found throws.
			vimServiceGateway.retrieveVmByName(vimService, jobId, vimAddress, replicaDisplayName).powerOff();
		} finally {
			releaseVimService(vimService);
		}
			 
	}
	
	public boolean replicaAlreadyExistsInHost(String replicaDisplayName) throws Exception
	{
		VimService vimService = null;
		Boolean result = false;
		 
		try {
			vimService = newVimService();
			
			IVimVm vm = null;
			try {
				vm = vimServiceGateway.retrieveVmByName(vimService, jobId, vimAddress, replicaDisplayName);			
			}
			catch (NoSuchElementException e) {}
    		if (vm != null)
    		{
    			result = true;
    		}
		} finally {
			releaseVimService(vimService);
		}
		
		return result;
	}

	public void destroyReplicaVM(String replicaDisplayName) throws Exception 
	{
		VimService vimService = null;
		 
		try {
			vimService = newVimService();
			// The host is resolved before the VM lookup, so a host failure stops the call before
			// any VM is looked up or destroyed.
			IVimHost host = vimProxyFactory.createHostForReplicaCreation(vimService, replicaESXHostName);
			
			IVimVm vm = vimServiceGateway.retrieveVmByName(vimService, jobId, vimAddress, replicaDisplayName);
			host.destroyVm(vm, 10 * 1000);
		} finally {
			releaseVimService(vimService);
		}		
	}

	public void powerOnReplica(String replicaDisplayName) throws Exception 
	{
		VimService vimService = null;
		 
		try {
			vimService = newVimService();
			IVimVm vm = vimServiceGateway.retrieveVmByName(vimService, jobId, vimAddress, replicaDisplayName);
			vm.powerOn();
		} finally {
			releaseVimService(vimService);
		}

	}

	public List<IVimDatastore> getReplicaHostDatastoreList(VimService outerScopeVimService) throws Exception 
	{
		List<IVimDatastore> result = null;
		IVimHost host = vimProxyFactory.createHostForReplicaCreation(outerScopeVimService, replicaESXHostName);
		result = host.retrieveDatastores();
		return result;
	}

	public IVimVm retrieveApplianceVm(VimService outerScopeVimService) throws Exception 
	{
		IVimVm result = null;
		// Uses the caller's service and does not release it.
		result = vimServiceGateway.retrieveVmByUuid(outerScopeVimService, applianceUUID);
    	return result;
	}
	
	public IVimVm retrieveReplicaVm(VimService outerScopeVimService , String replicaDisplayName) throws Exception
	{
		IVimVm result = null;
		try
		{
			result = vimServiceGateway.retrieveVmByName(outerScopeVimService, jobId, vimAddress, replicaDisplayName);
		}
		catch (NoSuchElementException e) {
			// No such VM: null, which the callers take for a missing replica.
		}
		return result;		
	}

	public boolean replicaVmExists(String replicaDisplayName) throws Exception {
		VimService vimService = null;
		 
		try {
			vimService = newVimService();			
			IVimVm replicaVm = retrieveReplicaVm(vimService , replicaDisplayName);
			// Returning inside try still runs the finally, so the service is released after the
			// existence check.
			return replicaVm != null;
		} finally {
			releaseVimService(vimService);
		}			
	}

	public String getHyperVisorVersionOfHost() throws Exception {
		VimService vimService = null;
		String result = null;
		
		try {
			vimService = newVimService();
			IVimHost host = vimProxyFactory.createHostForReplicaCreation(vimService, replicaESXHostName);
			// The version is read while the service is still held and is returned only after
			// release.
			result = host.getVersion();
		} finally {
			releaseVimService(vimService);
		}
		
		return result;
	}
}
