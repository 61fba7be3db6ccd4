package com.selretec.uvra.sysprep.api;

import java.util.Collections;
import java.util.List;

public class NetworkSettingsWin
{
	private final List<IpAddress> addresses;
	private final List<String> gateways;
	private final List<String> dnsServers;
	
	
	
	public static class IpAddress
	{
		private final String address;
		private final String netmask;
		
		
		
		/**
		 * Unlike NetworkSettings.IpSettings, neither value is checked, so null or empty strings
		 * are stored as given.
		 */
		public IpAddress(String address, String netmask)
		{
			this.address = address;
			this.netmask = netmask;
		}

		
		
		public String getAddress()
		{
			return address;
		}
		
		
		
		public String getNetmask()
		{
			return netmask;
		}
		
		
		
		@Override
		public String toString()
		{
			return address +"/" + netmask;
		}
	}
	
	
	
	@Override
	public String toString()
	{
		return "[address=" + addresses + ", gateway=" + gateways + ", dns=" + dnsServers + "]";
	}
	
	
	
	public NetworkSettingsWin(List<IpAddress> addresses, List<String> gatewayList, List<String> dnsServers)
	{
		this.addresses = addresses;
		this.gateways = gatewayList;
		this.dnsServers = dnsServers;
	}
	
	
	
	public List<IpAddress> getAddresses()
	{
		return Collections.unmodifiableList(addresses);
	}
	
	
	
	public List<String> getGateways()
	{
		return Collections.unmodifiableList(gateways);
	}
	
	
	
	public List<String> getDnsServers()
	{
		return Collections.unmodifiableList(dnsServers);
	}
	
	
}
