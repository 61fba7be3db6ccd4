/*
 * Holds IP and DNS settings as a list of address, netmask and gateway entries plus a list of DNS
 * server strings. Getters return read-only views over the lists given to the constructor, so later
 * changes to those lists still show through.
 */
package com.selretec.uvra.sysprep.api;

import java.util.Collections;
import java.util.List;

public class NetworkSettings
{
	private final List<IpSettings> ipSettingsList;
	private final List<String> dnsServerList;
	
	
	
	public static class IpSettings
	{
		private final String address;
		private final String netmask;
		private final String gateway;
		
		
		
		public IpSettings(String address, String netmask, String gateway)
		{
			// Address and netmask must be non-empty, while gateway may be null or empty and is
			// kept as given.
			if (address == null || address.isEmpty()) throw new IllegalArgumentException("address");
			this.address = address;
			if (netmask == null || netmask.isEmpty()) throw new IllegalArgumentException("netmask");
			this.netmask = netmask;
			this.gateway = gateway;
		}



		public String getAddress()
		{
			return address;
		}

		
		
		public String getGateway()
		{
			return gateway;
		}

		
		
		public String getNetmask()
		{
			return netmask;
		}

		
		
		@Override
		public String toString()
		{
			return "Address " + address + ", Netmask " + netmask + ", Gateway " + gateway;
		}
	}
	
	
	
	/**
	 * Lists are stored without copying; a null list makes the matching getter throw
	 * NullPointerException.
	 */
	public NetworkSettings(List<IpSettings> ipSettings, List<String> dnsServers)
	{
		this.ipSettingsList = ipSettings;
		this.dnsServerList = dnsServers;
	}
	
	
	
	public List<IpSettings> getIpSettings()
	{
		return Collections.unmodifiableList(ipSettingsList);
	}
	
	
	
	public List<String> getDnsServers()
	{
		return Collections.unmodifiableList(dnsServerList);
	}
	
	
}
