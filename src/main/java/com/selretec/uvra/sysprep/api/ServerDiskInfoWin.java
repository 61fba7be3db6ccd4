/*
 * Describes one disk or volume. The device path, drive letter and mount point are fixed at
 * construction, while two mutable flags, clean and systemState, both start true and change only
 * through their setters.
 */
package com.selretec.uvra.sysprep.api;

public class ServerDiskInfoWin
{
    // Linux: /dev/sdb, /dev/sdb1, Windows: \\.\PhysicalDrive0, \\.\HarddiskVolume2
    private final String device; 
    
    private boolean clean = true;
    
    private boolean systemState = true;
    
    public boolean isSystemState()
    {
        return systemState;
    }

    public void setSystemState(boolean systemState)
    {
        this.systemState = systemState;
    }

    public String getDevice()
    {
        return device;
    }

    public boolean isClean()
    {
        return clean;
    }

    public void setClean(boolean clean)
    {
        this.clean = clean;
    }

    // Windows: D:
    private final String driveLetter;

    public String getDriveLetter()
    {
        return driveLetter;
    }

    public String getMountPoint()
    {
        return mountPoint;
    }

    // Windows: C:\Projects
    private final String mountPoint;
    
    public ServerDiskInfoWin(String device, String driveLetter, String mountPoint)
    {
        this.device = device;
        this.driveLetter = driveLetter;
        this.mountPoint = mountPoint;
    }

    @Override
    public String toString()
    {
        // Prints only the three fixed fields in brackets, for example "[\\.\HarddiskVolume2, D:,
        // C:\Projects]", leaving out both flags.
        return "[" + device + ", " + driveLetter + ", " 
        + mountPoint + "]";
    }

}
