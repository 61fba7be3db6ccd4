/*
 * Holds one Linux NIC: a device name plus target and source MAC addresses fixed at construction,
 * and IPv4 and IPv6 settings that start null and are attached later through setters. Both
 * constructors end in the three-argument one, which rejects a malformed MAC with
 * IllegalArgumentException, so no object is created with a bad address.
 */
package com.selretec.uvra.sysprep.api;

import java.util.regex.Pattern;

public class ServerNicInfoLinux
{
    private final String deviceName;

    private final String sourceMacAddress;

    private final String targetMacAddress;

    private NetworkSettings ipv4NetworkSettings;
    private NetworkSettings ipv6NetworkSettings;
    
    public ServerNicInfoLinux(String deviceName, String targetMacAddress)
    {
        // The source MAC defaults to an empty string, which passes the check.
        this(deviceName, targetMacAddress, ""); 
    }

    public ServerNicInfoLinux(String deviceName, String targetMacAddress, String sourceMacAddress)
    {
        this.deviceName = deviceName;

        verifyMacAddress(targetMacAddress);
        
        verifyMacAddress(sourceMacAddress);
        
        this.sourceMacAddress = sourceMacAddress;
        this.targetMacAddress = targetMacAddress;
        this.ipv4NetworkSettings = null;
        this.ipv6NetworkSettings = null;
    }

    /**
     * Null and empty strings pass. Anything else must be six two-digit hex pairs joined by colons,
     * in any letter case, so "12:34:DE:AD:BE:EF" passes, while "12-34-DE-AD-BE-EF" or a five-pair
     * address throws.
     */
    private static void verifyMacAddress(String macAddress)
    {
        if (macAddress != null && !macAddress.isEmpty() &&
                !Pattern.matches("([0-9a-fA-F]{2}[:]){5}[0-9a-fA-F]{2}", macAddress))
            throw new IllegalArgumentException("macAddress: " + macAddress);
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getSourceMacAddress()
    {
        return sourceMacAddress;
    }

    public String getTargetMacAddress()
    {
        return targetMacAddress;
    }

    public NetworkSettings getIpv4NetworkSettings()
    {
        return ipv4NetworkSettings;
    }

    public void setIpv4NetworkSettings(NetworkSettings ipv4NetworkSettings)
    {
        this.ipv4NetworkSettings = ipv4NetworkSettings;
    }

    public NetworkSettings getIpv6NetworkSettings()
    {
        return ipv6NetworkSettings;
    }

    public void setIpv6NetworkSettings(NetworkSettings ipv6NetworkSettings)
    {
        this.ipv6NetworkSettings = ipv6NetworkSettings;
    }
}
