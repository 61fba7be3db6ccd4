/*
 * Connects to one or more servers, fetches each one's host inventory and dumps it to standard
 * output. A single configured adapter is shared by the proxy factory, and each credentials entry
 * yields a VimPortType proxy wrapped in a VimService. The code needs setVim, then init, then
 * getRootHostsMap, in that order.
 */
package com.selretec.wstest4;

import com.selretec.common.proxy.CXFAdapter;
import com.selretec.common.proxy.CommAdapter;
import com.selretec.common.proxy.ESXProxyFactory;
import com.selretec.common.proxy.ProxyFactory;
import com.selretec.common.proxy.ServerCredentials;
import com.selretec.vimwrapper.IVimDatastore;
import com.selretec.vimwrapper.IVimHost;
import com.selretec.vimwrapper.IVimNetwork;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

import vim25.VimPortType;

public class RunClientESX {
	
	public static void main(final String args[]) throws Exception {
		
		// The flags are set before the adapter is attached to the factory and before any proxy is
		// requested.
		CommAdapter commAdapter = new CXFAdapter();
		commAdapter.setCookieFeatureOn(true);
		commAdapter.setSslCertIgnoranceOn(false);
		commAdapter.setLoggingOn(true);	
		
		ProxyFactory proxyFactory = new ESXProxyFactory();
		proxyFactory.setCommAdapter(commAdapter);
				
		List<ServerCredentials> allParams = new ArrayList<ServerCredentials>();
		// The address comes from the system property wstest4.esx.address, or the default literal
		// if it is unset. Each entry becomes one credentials object, all with the same user and
		// password.
		String[] vcenters = new String[] {
			System.getProperty("wstest4.esx.address", "vcenter.example")
		};
		for (String hostname : vcenters) {
			ServerCredentials params = new ServerCredentials();
			params.setAddress(hostname);
			params.setUserName("root");
			params.setPassword("<password>");
			allParams.add(params);
		}

		for (final ServerCredentials params : allParams) {
			
			// The proxy is requested for the VimPortType interface with this server's credentials,
			// and the result is cast back to that interface.
			final VimPortType svc = (VimPortType) proxyFactory.getProxy(VimPortType.class, params);
			VimService vSvc = new VimService();
			vSvc.setVim(svc);
			vSvc.init();
			
			Map<String, IVimHost> props = vSvc.getRootHostsMap();
			// For each root host, the host is printed first, then its VMs, datastores and
			// networks, each followed by "----". A "*****" line closes that host's block.
			for (String key : props.keySet()) {
				IVimHost host = props.get(key);
				// reflectionToString prints every field of the concrete object in multi-line
				// style, so what appears depends on the class behind the interface.
				System.out.println(ToStringBuilder.reflectionToString(host, ToStringStyle.MULTI_LINE_STYLE));
				List<IVimVm> vms = host.retrieveVms();
				for (IVimVm vm : vms) {
					System.out.println(ToStringBuilder.reflectionToString(vm, ToStringStyle.MULTI_LINE_STYLE));
					System.out.println("----");
				}	
				List<IVimDatastore> datastores = host.retrieveDatastores();
				for (IVimDatastore datastore : datastores) {
					System.out.println(ToStringBuilder.reflectionToString(datastore, ToStringStyle.MULTI_LINE_STYLE));
					System.out.println("----");
				}
				List<IVimNetwork> networks = host.retrieveNetworks();
				for (IVimNetwork network : networks) {
					System.out.println(ToStringBuilder.reflectionToString(network, ToStringStyle.MULTI_LINE_STYLE));
					System.out.println("----");
				}
				System.out.println("*****");
			}			
		}		
		System.out.println("done");
	}
}
