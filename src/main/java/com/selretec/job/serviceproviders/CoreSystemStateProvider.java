/*
 * Lets job code shut down the source server. The gateway supplies a source system-state proxy,
 * tagged with the job id and source address, each time the call is made.
 */
package com.selretec.job.serviceproviders;

import com.doubletake.core.contract.systemstateoperations.CoreSystemState;
import com.selretec.common.proxy.ServiceGateway;

/**
 * A class to abstract away service calls on {@link CoreSystemState}.
 * 
 */
public class CoreSystemStateProvider {

	private ServiceGateway gateway;
	private String jobId;
	private String sourceIPAdrress;
	
	
	public CoreSystemStateProvider(ServiceGateway gateway, String jobId, String sourceIPAdrress) {
		super();
		this.gateway = gateway;
		this.jobId = jobId;
		this.sourceIPAdrress = sourceIPAdrress;
	}
	
	private CoreSystemState getSourceCoreSystemStateService() {
		return gateway.createDotNetProxy(CoreSystemState.class, jobId, sourceIPAdrress, "source");
	}
	
	/**
	 * Any failure from the proxy reaches the caller.
	 */
	public void shutDownSourceServer() throws Exception {
		getSourceCoreSystemStateService().shutdownThisServer();
	}

	
	
}
