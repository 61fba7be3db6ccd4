/*
 * Wraps a VimPortType proxy, obtained through the ServiceGateway with the VmWare-qualified
 * ProxyFactory, in an initialized VimService, and looks up ESX hosts by name. Each getVimService
 * call creates a new proxy, and releaseVimService closes it through the same factory.
 */
package com.selretec.uvra.domain;

import com.selretec.annotations.VmWare;
import com.selretec.common.proxy.ProxyFactory;
import com.selretec.common.proxy.ServiceGateway;
import com.selretec.vimwrapper.IVimHost;
import com.selretec.vimwrapper.VimService;

import java.util.Map;

import javax.inject.Inject;

import vim25.VimPortType;

public class VimProxyFactory
{
    ServiceGateway gateway;
    private ProxyFactory esxProxyFactory;

    @Inject
    VimProxyFactory(ServiceGateway gateway, @VmWare ProxyFactory esxProxyFactory)
    {
        this.gateway = gateway;
        this.esxProxyFactory = esxProxyFactory;
    }

    public VimService getVimService(String id) throws Exception
    {
        // The proxy is created for the given id with the role "vmware".
        VimPortType svc = (VimPortType) gateway.createProxy(esxProxyFactory, VimPortType.class, id, 
                                              "vmware");

        VimService vimService = new VimService();
        vimService.setVim(svc);
        // init runs only after the proxy is set, since VimService needs it to initialize.
        vimService.init();
        return vimService;
    }

    public void releaseVimService(VimService vimSvc)
    {
        esxProxyFactory.closeConnection(vimSvc.getVim());
    }
    
    public IVimHost createHostForReplicaCreation(
            VimService vimService,
            String     hostName) throws Exception
    {
        Map<String, IVimHost> props = vimService.getRootHostsMap();
        String replicaVimHostName = hostName;
        // Exact-key map lookup that returns null when no root host has this name.
        IVimHost result = props.get(replicaVimHostName);
        
        return result;
    }
}
