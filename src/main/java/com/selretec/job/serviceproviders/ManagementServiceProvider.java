/*
 * Gives a replication job typed access to the management service on its source machine and on its
 * target appliance. Both are reached through the shared gateway, which is passed the job id, that
 * machine's IP address and a role label. No proxy is cached: each call builds a fresh one and
 * makes one remote request. Option lookups always go to the source, while server info and
 * interface lists can come from either side. The interface-list and online checks turn remote
 * failures into an unchecked exception or a false result.
 */
package com.selretec.job.serviceproviders;

import com.doubletake.common.contract.managmentservice.IManagementService;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.proxy.ServiceGateway;

import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_common.PropertyBag;
import org.datacontract.schemas._2004._07.doubletake_core.NetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;

public class ManagementServiceProvider
{       
	private ServiceGateway gateway;
	private String jobId;
	private String sourceIPAdrress;
	private String targetIPAddress;
	
	public ManagementServiceProvider(ServiceGateway gateway,
			String jobId, String sourceIPAdrress, String targetIPAddress) 
	{
		this.gateway =  gateway;
		this.jobId = jobId;
		this.sourceIPAdrress = sourceIPAdrress;
		this.targetIPAddress = targetIPAddress;
	}
	
	public IManagementService getSourceManagementService()
	{
		return gateway.createDotNetProxy(IManagementService.class, 
				jobId, sourceIPAdrress, "source");
	}
	
	public ServerInfo getSourceServerInfo() throws Exception
	{
		return getSourceManagementService().getServerInfo();
	}
	
	public IManagementService getTargetManagementService()
	{
		// Same call as the source proxy, but with the target address and the role label
		// "appliance".
		return gateway.createDotNetProxy(IManagementService.class, 
				jobId, targetIPAddress, "appliance");
	}
	
	public ServerInfo getTargetServerInfo() throws Exception
	{
		return getTargetManagementService().getServerInfo();	
	}
	
	public String getStringOption(String optionName) throws Exception
	{
		// Option reads always query the source side, never the target.
		return getSourceManagementService().getStringOption(optionName);	
	}
	
	public PropertyBag getOption(ArrayOfstring optionNames) throws Exception{
		return getSourceManagementService().getOptions(optionNames);	
	}
	
	 /** Check if source is online*/
	public boolean isDTSourceOnline()
	{
		boolean online = false;
		try
		{
			// The source counts as online only if it answers the NetPort query with something
			// other than -1; a -1 reply, any remote failure, or a null reply all give false,
			// because unboxing null in the comparison throws and the catch below handles it.
			Long port = getSourceManagementService().getIntegerOption("NetPort");
			online = (port != -1);
		}
		catch(Exception e)
		{
			online = false;
		}
		return online;
	}
	
	public List<NetworkInterfaceInfo> getIPListFromTarget()
	{
		try 
		{
			// Any failure, including a missing interface collection, is rethrown unchecked with
			// the side named in the message, so callers need no throws clause.
			List<NetworkInterfaceInfo> networkInterfaceInfoList = getTargetServerInfo().getNetworkInterfaces().getNetworkInterfaceInfo();
			return networkInterfaceInfoList;
		} 
		catch (Exception e) 
		{
			throw new RuntimeException("Error in getting network ips from target", e);
		}
	}
	
	public List<NetworkInterfaceInfo> getIPListFromSource()
	{
		try 
		{
			List<NetworkInterfaceInfo> networkInterfaceInfoList = getSourceServerInfo().getNetworkInterfaces().getNetworkInterfaceInfo();
			return networkInterfaceInfoList;
		} 
		catch (Exception e) 
		{
			throw new RuntimeException("Error in getting network ips from source", e);
		}
	}
	
	
}
