/*
 * Queries one host on port 6325 through two proxies built from separately configured adapters and
 * factories. The first comes from OpenProxyFactory with no credentials and reads the metaservice
 * version, machine id and service tags. The second comes from DotNetProxyFactory with
 * username-token security and the root credentials, and reads server info: boot volume, domain,
 * system root, network interfaces with their unicast addresses, and volumes. All output goes
 * through printInfo as "label value" lines, with unlabeled lines as section headers.
 */
package com.selretec.wstest4;

import com.doubletake.common.contract.managmentservice.IManagementService;
import com.doubletake.services.contract.metaserviceoperations.IMetaservice;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.proxy.CXFAdapter;
import com.selretec.common.proxy.CommAdapter;
import com.selretec.common.proxy.DotNetProxyFactory;
import com.selretec.common.proxy.OpenProxyFactory;
import com.selretec.common.proxy.ProxyFactory;
import com.selretec.common.proxy.ServerCredentials;

import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfNetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_core.NetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core.UnicastIPAddressInfo;
import org.datacontract.schemas._2004._07.doubletake_core.Volume;

public class RunClientWMS {
	
	public static void main(final String args[]) throws Exception {
		
		// The host comes from the system property wstest4.wms.host, or the default literal if it
		// is unset. Both credential sets use it.
		String host = System.getProperty("wstest4.wms.host", "172.31.192.206");
		
		// Only logging is set on this adapter, so its other flags keep their defaults.
		CommAdapter openAdapter = new CXFAdapter();
		openAdapter.setLoggingOn(true);	
		ProxyFactory openFactory = new OpenProxyFactory();
		openFactory.setCommAdapter(openAdapter);
		
		CommAdapter httpsAdapter = new CXFAdapter();
		httpsAdapter.setLoggingOn(true);
		httpsAdapter.setSslCertIgnoranceOn(false);
		// Only this adapter turns on username-token security, and only httpsParams carries a user
		// name and password.
		httpsAdapter.setUsernameTokenSecurityOn(true);
		ProxyFactory httpsFactory = new DotNetProxyFactory();
		httpsFactory.setCommAdapter(httpsAdapter);
		
		ServerCredentials openParams = new ServerCredentials();
		openParams.setAddress(host);
		openParams.setPort(6325);
		openParams.setUserName(null);
		openParams.setPassword(null);
		openParams.setDomain(null);
		
		ServerCredentials httpsParams = new ServerCredentials();
		httpsParams.setAddress(host);
		httpsParams.setPort(6325);
		httpsParams.setUserName("root");
		httpsParams.setPassword("<password>");
		httpsParams.setDomain(null);
				
		// The metaservice calls finish before the management proxy is created. Any exception
		// leaves main through its throws clause, so an early failure stops the run before any
		// credentialed call.
		IMetaservice proxy = (IMetaservice) openFactory.getProxy(IMetaservice.class, openParams); 
		printInfo(null, "Metaservice");
		String version = proxy.getVersion();
		printInfo("version", version);
		Guid machineId = proxy.getMachineId();
		printInfo("machineId", machineId.getValue());
		ArrayOfstring serviceTags = proxy.getServiceTags();
		for (String string : serviceTags.getString()) {
			printInfo("serviceTag", string);
		}
		
		printInfo(null, "DoubleTakeService");
		IManagementService dts = (IManagementService) httpsFactory.getProxy(IManagementService.class, httpsParams);
		ServerInfo info = dts.getServerInfo();
		printInfo("bootVol", info.getBootVolume());
		printInfo("domain", info.getDomain());
		printInfo("sysRoot", info.getSystemRoot());
		
		ArrayOfNetworkInterfaceInfo networkInterfaces = info.getNetworkInterfaces();
		// For each interface, its name and description are printed, followed by every unicast
		// address it lists.
		for (NetworkInterfaceInfo net : networkInterfaces.getNetworkInterfaceInfo()) {
			printInfo("netName", net.getName());
			printInfo("netDesc", net.getDescription());
			for (UnicastIPAddressInfo ip : net.getIPAddresses().getUnicastIPAddressInfo()) {
				printInfo("ipAddr", ip.getIPAddress());
			}			
		}
		
		for (Volume volume : info.getVolumes().getVolume()) {
			printInfo("volName", volume.getName());
			printInfo("volPath", volume.getPath());
			// printInfo is generic, so non-String values such as free space print through
			// String.valueOf, and a null prints as "null".
			printInfo("volFree", volume.getAvailableFreeSpace());
			printInfo("volMeta", volume.getMetadata());
		}
	}
	
	/**
	 * With a null label only the value is printed, as for the section headers. Otherwise the label
	 * and a space come first, so printInfo("version", v) prints "version v".
	 */
	private static <T> void printInfo(String label, T value) {
		if (label != null) {
			System.out.print(label + " ");
		}
		System.out.println(value);
	}
}
