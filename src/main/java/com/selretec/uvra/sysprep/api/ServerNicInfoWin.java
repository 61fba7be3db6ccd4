/*
 * Identifies one Windows NIC by an index and a network-configuration GUID, both fixed at
 * construction. It also carries optional NetworkSettingsWin, which stays null until
 * setNetworkSettings is called.
 */
package com.selretec.uvra.sysprep.api;

public class ServerNicInfoWin
{
    private final int index;
    
    private final String netCfgGuid;
    
    public enum VirtualNicType
    {
        DEFAULT,
        LEGACY, 
        SYNTHETIC,
        E1000, 
        PCNET32, 
        VMXNET
    }
    
    private NetworkSettingsWin networkSettings = null;
    
    public NetworkSettingsWin getNetworkSettings()
    {
        return networkSettings;
    }

    public void setNetworkSettings(NetworkSettingsWin networkSettings)
    {
        this.networkSettings = networkSettings;
    }

    public ServerNicInfoWin(int index, String netCfgGuid)
    {
        this.index = index;
        this.netCfgGuid = netCfgGuid;
    }
    
    public int getIndex()
    {
        return index;
    }

    public String getNetCfgGuid()
    {
        return netCfgGuid;
    }

    @Override
    public String toString()
    {
        // Prints only the index and the GUID, in the form "[0, guid]", leaving out the network
        // settings.
        return "[" + index + ", " + 
               netCfgGuid +
               "]";
    }

}
