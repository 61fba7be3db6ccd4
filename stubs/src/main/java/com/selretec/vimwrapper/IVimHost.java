/* Stand-in for the hypervisor: a host, its virtual machines, datastores and networks. */
package com.selretec.vimwrapper;

import java.util.List;

public interface IVimHost {

	String getName();

	String getVersion();

	int getNumOfCpu();

	Long getMemoryMB();

	List<IVimVm> retrieveVms();

	List<IVimDatastore> retrieveDatastores();

	List<IVimNetwork> retrieveNetworks();

	void createVm(VimCreationInfo info, int timeoutMs) throws Exception;

	void destroyVm(IVimVm vm, int timeoutMs) throws Exception;
}
