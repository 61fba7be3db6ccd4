/*
 * Builds a Linux job context that describes the source machine, its volumes and its NICs as
 * reconstructed on this appliance. The constructor only stores its inputs; buildJobContext does
 * all the work, and getJobContext calls it lazily. The build sets the architecture and hypervisor,
 * then discovers the created or pre-existing disks through the atomic disk operations service. It
 * then turns each physical partition and LVM logical volume into a SourceVolumeInfoLinux by
 * matching its volume name against the disk configuration and looking up where its block device is
 * mounted. Last, it picks a boot disk, maps replica NICs to source MAC addresses and splits the
 * run-once command string into lines.
 */
package com.selretec.uvra.job.realizables;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.OsInfo;
import com.selretec.common.utils.MountHelper;
import com.selretec.common.utils.SourceVolumeInfoLinux;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.CheckAttachedDisksCommandType;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.JobDisks;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.atomicoperations.AtomicDiskOperationsService;
import com.selretec.uvra.job.atomicoperations.IAtomicDiskOperations;
import com.selretec.uvra.job.atomicoperations.RunWithResource;
import com.selretec.uvra.sysprep.api.JobContext;
import com.selretec.uvra.sysprep.api.JobContextImpl;
import com.selretec.uvra.sysprep.api.JobContextLinux;
import com.selretec.uvra.sysprep.api.NetworkSettings;
import com.selretec.uvra.sysprep.api.ServerNicInfoLinux;
import com.selretec.vimwrapper.VimDiskInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfUnicastIPAddressInfo;
import org.datacontract.schemas._2004._07.doubletake_core.NetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_core.OperatingSystemArchitecture;
import org.datacontract.schemas._2004._07.doubletake_core.UnicastIPAddressInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_virtualization.ArrayOfVirtualNetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization.VirtualNetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

public class JobContextBuilder {
    private String hyperVisorString;
    private String hyperVisorVersion;
    private Log jobLog;
    private LvraDiskBuilder jobDiskBuilder;
    private DiskConfigurationProvider diskConfiguration;
    private String jobMountsRoot;
    private ReplicaConfiguration replicaConfiguration;
    private boolean isWANFailoverEnabled;
    private String runOnceAtStartup;
    private MountHelper mountHelper;
    private AtomicDiskOperationsService atomicDiskOperationsService;
    /**
     * Holds the context made by buildJobContext; it is null until buildJobContext runs, which
     * getJobContext uses to decide whether to build.
     */
    JobContextImpl jContext;
    private CheckAttachedDisksBuilder checkAttachBuilder;
    private ArrayOfVirtualNetworkInterfaceInfo sourceNicInfo;
    private String sourceKernelVersion;
    private OperatingSystemArchitecture sourceOSArchitecture;


    public JobContextBuilder(String hyperVisorString,
                             String hyperVisorVersion,
                             Log jobLog,
                             LvraDiskBuilder jobDiskBuilder,
                             DiskConfigurationProvider diskConfiguration,
                             String jobMountsRoot,
                             ReplicaConfiguration replicaConfiguration,
                             boolean isWANFailoverEnabled,
                             String runOnceAtStartup,
                             MountHelper mountHelper,
                             CheckAttachedDisksBuilder checkAttachBuilder,
                             AtomicDiskOperationsService atomicDiskOperationsService,
                             ArrayOfVirtualNetworkInterfaceInfo sourceNicInfo,
                             String sourceKernelVersion,
                             OperatingSystemArchitecture sourceOSArchitecture)
    {
        this.hyperVisorString = hyperVisorString;
        this.hyperVisorVersion = hyperVisorVersion;
        this.jobLog = jobLog;
        this.jobDiskBuilder = jobDiskBuilder;
        this.diskConfiguration = diskConfiguration;
        this.jobMountsRoot= jobMountsRoot;
        this.replicaConfiguration = replicaConfiguration;
        this.isWANFailoverEnabled = isWANFailoverEnabled;
        this.runOnceAtStartup= runOnceAtStartup;
        this.mountHelper = mountHelper;
        this.checkAttachBuilder = checkAttachBuilder;
        this.atomicDiskOperationsService = atomicDiskOperationsService;
        this.sourceNicInfo= sourceNicInfo;
        this.sourceKernelVersion= sourceKernelVersion;
        this.sourceOSArchitecture = sourceOSArchitecture;
    }

    /**
     * Fills a fresh Linux JobContextImpl from the stored fields and replaces any context built
     * before. Throws IllegalArgumentException for an unsupported architecture, an unknown
     * hypervisor string or an unparsable version, and IllegalStateException for a replicated
     * volume that is not mounted.
     */
    public void buildJobContext() throws Exception {
        jContext = JobContextImpl.newLinuxContext();

        OsInfo osi = jContext.getOsInfo();
        // Only X_86 and X_64 are accepted; every other architecture value is rejected.
        if (sourceOSArchitecture == OperatingSystemArchitecture.X_86) {
            osi.setArch(OsInfo.OsArch.X86_32);
        } else if (sourceOSArchitecture == OperatingSystemArchitecture.X_64) {
            osi.setArch(OsInfo.OsArch.X86_64);
        } else {
            throw new IllegalArgumentException("Unknown architecture: " + sourceOSArchitecture.toString());
        }

        OsInfo.HyperVisor hyperVisor = computeHyperVisorType(hyperVisorString);
        osi.setHyperVisor(hyperVisor);
        // The version is split on literal dots and only the first two fields are used, so "6.5.0"
        // gives major 6 and minor 5. "6" has no second field, and the resulting index error is
        // reported as an invalid version.
        String versionFields[] = hyperVisorVersion.split("\\.");
        try {
            osi.setHyperVisorMajor(Integer.parseInt(versionFields[0]));
            osi.setHyperVisorMinor(Integer.parseInt(versionFields[1]));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid hypervisor version: " + hyperVisorVersion);
        }

        //set the verbose logger to use the jobLog
        jContext.setLogger(jobLog);
        jContext.setV2V(false);

        //Get the Linux specific portion of the job context
        JobContextLinux contextLinux = jContext.getContextLinux();

        //set the kernel version
        contextLinux.setKernelVersion(sourceKernelVersion);

        //Get the Source volumes info
        List<SourceVolumeInfoLinux> volumesInfo = new ArrayList<SourceVolumeInfoLinux>();
        JobDisks jobDisks = jobDiskBuilder.getJobDisks();

        // Declared final because the anonymous RunWithResource below captures it.
        final List<VimDiskInfo> physicalDiskCreates = jobDisks.getPartitions(DiskOrigin.CreateOrPreExisting);
        RunWithResource<IAtomicDiskOperations> workWithDisks = new RunWithResource<IAtomicDiskOperations>() {
            @Override
            public void runWithResource(IAtomicDiskOperations atomicDiskOperations) {
                try {
                    // Exceptions are rethrown unchecked through Throwables.propagate because
                    // runWithResource cannot declare checked exceptions.
                    atomicDiskOperations.discoverBlockDevices(CheckAttachedDisksCommandType.RetryUntilAllDisksAreAttachedToApplianceAndReadable, physicalDiskCreates, jobLog, checkAttachBuilder);
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            }
        };
        // Discovery runs through the service's atomic wrapper before any getBlockDevice call
        // below, which reads the block device of these same disks.
        atomicDiskOperationsService.doAtomicallywithAtomicDiskOperations(workWithDisks);

        List<VimDiskInfo> lvmLogicalCreates = jobDisks.getLvmLogicals(DiskOrigin.CreateOrPreExisting);
        // Physical partitions come first and LVM logical volumes after them, so volumesInfo keeps
        // that order.
        List<VimDiskInfo> vimDiskInfoCreates = Lists.newArrayList(Iterables.concat(physicalDiskCreates, lvmLogicalCreates));
        String bootDisk = null;
        for (VimDiskInfo di : vimDiskInfoCreates) {
            volumesInfo.add(convertToSourceVolumeInfoLinux(this.jobLog, di, diskConfiguration.getVolumeOptions(), diskConfiguration.getLogicalVolumes()));

            //Check for a boot disk
            if (di.isBoot()) {
                // When more than one disk reports isBoot, the last one in the combined list wins.
                bootDisk = di.getBlockDevice();
            }
        }

        //if root still has not been found, check for it on LVM devices
        if (bootDisk == null) {
            // This fallback runs only when no partition or logical volume was marked as boot. The
            // LVM physical boot disk is discovered on its own before its block device is read, and
            // if there is none, bootDisk stays null.
            final VimDiskInfo bootDiskCreate = jobDisks.findLvmPhysicalBoot();
            if (bootDiskCreate != null) {
                RunWithResource<IAtomicDiskOperations> workWithLvmPhysicalDisks = new RunWithResource<IAtomicDiskOperations>() {
                    @Override
                    public void runWithResource(IAtomicDiskOperations atomicDiskOperations) {
                        try {
                            atomicDiskOperations.discoverBlockDevices(CheckAttachedDisksCommandType.RetryUntilAllDisksAreAttachedToApplianceAndReadable,
                                    Arrays.asList(bootDiskCreate), jobLog, checkAttachBuilder);
                        } catch (Exception e) {
                            throw Throwables.propagate(e);
                        }
                    }
                };
                atomicDiskOperationsService.doAtomicallywithAtomicDiskOperations(workWithLvmPhysicalDisks);
                bootDisk = bootDiskCreate.getBlockDevice();
            }
        }

        contextLinux.setSourceVolumes(volumesInfo);
        contextLinux.setBootDisk(bootDisk);
        contextLinux.setJobMountPoint(jobMountsRoot);

        //Get the NICs info
        contextLinux.setNics(convertNicsInfoLinux(replicaConfiguration, isWANFailoverEnabled, sourceNicInfo));

        //Set the runOnce Commands
        contextLinux.setRunOnceAtReplicaStartup(convertDelimitedStringToList(runOnceAtStartup, "\r\n"));
    }

    /**
     * Builds on demand while jContext is null and otherwise returns the existing context without
     * rebuilding it.
     */
    public JobContext getJobContext() throws Exception {
        if (jContext == null) {
            buildJobContext();
        }

        return jContext;
    }

    //----------------------------------------------- helper methods ----------------------------------------------
    //Translate hypervisor strings into HyperVisor type
    private static OsInfo.HyperVisor computeHyperVisorType(String hyperVisorString) {
        final String HYPER_VISOR_ESX = "VMWARE.ESX";
        final String HYPER_VISOR_HYPER_V = "Windows.HyperV";

        if (hyperVisorString == null || hyperVisorString.isEmpty()) {
            return OsInfo.HyperVisor.ESX;
        } else if (hyperVisorString.equals(HYPER_VISOR_ESX)) {
            return OsInfo.HyperVisor.ESX;
        } else if (hyperVisorString.equals(HYPER_VISOR_HYPER_V)) {
            return OsInfo.HyperVisor.HYPER_V;
        } else {
            throw new IllegalArgumentException("Unknown hypervisor: " + hyperVisorString);
        }
    }

    /**
     * Looks up the disk's volume name in the logical volume list for LVM logical disks and in the
     * volume options list for all other disks. The first entry with an equal name supplies the
     * file system type and the label, which becomes the device name. A volume with no match, or a
     * match with a null drive format, is rejected.
     */
    private SourceVolumeInfoLinux convertToSourceVolumeInfoLinux(Log logger, VimDiskInfo di, List<VolumeOptions> volumes, List<LogicalVolume> logicalVolumeList) throws Exception {
        final String FSTYPE_SWAP = "swap";

        //retrieve the fsType and deviceName from the volumeName
        String volumeName = di.getVolumeName();
        String fsType = null;
        String deviceName = null;

        //set the isReplicated status to be true (default) if the file system type is not swap
        boolean isReplicated = true;

        logger.debug("VimDiskInfoCreate:\n" + di);

        if (di.getBlockDeviceType() == VimDiskInfo.BlockDeviceType.LVM_LOGICAL) {
            for (LogicalVolume logicalVolume : logicalVolumeList) {
                if (logicalVolume.getName().equals(volumeName)) {
                    fsType = logicalVolume.getDriveFormat();
                    deviceName = logicalVolume.getLabel();
                    break;
                }
            }
        } else {
            for (VolumeOptions volume : volumes) {
                if (volume.getName().equals(volumeName)) {
                    fsType = volume.getDriveFormat();
                    deviceName = volume.getLabel();
                    break;
                }
            }
        }
        if (fsType == null) {
            throw new IllegalArgumentException("Unknown file system type for volume: " + volumeName);
        }

        // Swap volumes are marked as not replicated, which also exempts them from the mount check
        // below.
        if (fsType.equals(FSTYPE_SWAP)) {
            isReplicated = false;
        }

        SourceVolumeInfoLinux srcVolumeInfo = null;
        String mountPoint = null;
        String blockDevice = null;

        // LVM logical volumes use their block device path unchanged; other disks get "1" appended,
        // so "/dev/sdb" becomes "/dev/sdb1".
        if (di.getBlockDeviceType() == VimDiskInfo.BlockDeviceType.LVM_LOGICAL) {
            blockDevice = di.getBlockDevice();
        } else {
            // Device name is dev/sdb or dev/sdc and the block device appends a '1' for NonLVM physical disks
            blockDevice = di.getBlockDevice() + "1";
        }

        //Find the mount point
        mountPoint = mountHelper.lookupDeviceMountPath(blockDevice);
        // A missing mount point is fatal only for replicated volumes, so a swap volume is stored
        // with a null mount point.
        if (mountPoint == null && isReplicated == true) {
            throw new IllegalStateException("Block device " + blockDevice + " for volume " + di.getVolumeName() + " is not mounted.");
        }

        srcVolumeInfo = new SourceVolumeInfoLinux(mountPoint, fsType, isReplicated, blockDevice);
        srcVolumeInfo.setDeviceName(deviceName);
        srcVolumeInfo.setVolumeName(di.getVolumeName());

        logger.debug("SourceVolumeInfoLinux:\n" + srcVolumeInfo);

        return srcVolumeInfo;
    }

    /**
     * Produces one ServerNicInfoLinux for each replica NIC, in replica order. Each is named after
     * the replica NIC and carries the MAC of the source NIC with the same name, or "" when no
     * source NIC matches. IPv4 settings are attached only when WAN failover is enabled.
     */
    private static List<ServerNicInfoLinux> convertNicsInfoLinux(ReplicaConfiguration replicaConfiguration, boolean isWANFailoverEnabled,ArrayOfVirtualNetworkInterfaceInfo sourceArrayOfNics) {
        List<ServerNicInfoLinux> nics = new ArrayList<ServerNicInfoLinux>();
        List<VirtualNetworkInterfaceInfo> arrayOfNic = replicaConfiguration.getReplicaNetworkInterfaceInfo();
        
        if(replicaConfiguration.getReplicaNetworkInterfaceInfo().size()==0){
        	arrayOfNic = Lists.newArrayList();
        }
        
        for(NetworkInterfaceInfo contractNic : arrayOfNic) {
            final String sourceMacAddress = findMacAddress(contractNic.getName(), sourceArrayOfNics);
            ServerNicInfoLinux nic = new ServerNicInfoLinux(contractNic.getName(), "", sourceMacAddress);


            if (isWANFailoverEnabled) {
                //Get the IP addresses and Gateways into a NetworkSettings object
                List<NetworkSettings.IpSettings> ipSettingsList = new ArrayList<NetworkSettings.IpSettings>();
                // Null IP, gateway and DNS arrays are replaced with empty instances before their
                // lists are read.
                ArrayOfUnicastIPAddressInfo arrayOfIP = contractNic.getIPAddresses();
                if (arrayOfIP == null) {
                    arrayOfIP = new ArrayOfUnicastIPAddressInfo();
                }

                ArrayOfstring arrayOfGateway = contractNic.getGateways();
                if (arrayOfGateway == null) {
                    arrayOfGateway = new ArrayOfstring();
                }

                List<String> gateways = arrayOfGateway.getString();

                // IPs and gateways are paired by position; an IP without a matching gateway gets
                // "". For example, two IPs and one gateway give the second IP an empty gateway.
                for (int i = 0; i < arrayOfIP.getUnicastIPAddressInfo().size(); i++) {
                    UnicastIPAddressInfo contractIpAddress = arrayOfIP.getUnicastIPAddressInfo().get(i);
                    String gateway = "";
                    if (i < gateways.size()) {
                        gateway = gateways.get(i);
                    }

                    NetworkSettings.IpSettings ipSettings = new NetworkSettings.IpSettings(contractIpAddress.getIPAddress(), contractIpAddress.getIPv4Mask(), gateway);
                    ipSettingsList.add(ipSettings);
                }

                //Get the DNS information into a NetworkSettings
                ArrayOfstring arrayOfDnsServer = contractNic.getDnsServers();
                if (arrayOfDnsServer == null) {
                    arrayOfDnsServer = new ArrayOfstring();
                }
                List<String> dnsServers = arrayOfDnsServer.getString();

                NetworkSettings networkSettings = new NetworkSettings(ipSettingsList, dnsServers);
                nic.setIpv4NetworkSettings(networkSettings);
            }

            nics.add(nic);
        }

        return nics;
    }

    /**
     * String.split treats the delimiter as a regex and drops trailing empty fields, so
     * "a\r\nb\r\n" gives ["a", "b"]. The result comes from Arrays.asList or Collections.emptyList,
     * so its size cannot change.
     */
    private static List<String> convertDelimitedStringToList(String delimitedString, String delimiter) {
        List<String> output = null;

        //Handle null or empty strings
        if (delimitedString == null || delimitedString.isEmpty() == true) {
            output = Collections.emptyList();
        } else {
            String[] fields = delimitedString.split(delimiter);
            output = Arrays.asList(fields);
        }
        return output;
    }

    /**
     * Finds the MAC address from the source server Nics.
     */
    private static String findMacAddress(String name, ArrayOfVirtualNetworkInterfaceInfo arrayOfNic) {
        // Names are compared exactly, and the first source NIC with an equal name wins.
        for (NetworkInterfaceInfo contractNic : arrayOfNic.getVirtualNetworkInterfaceInfo()) {            
            if (name.equals(contractNic.getName())) {
                return normalizeMacAddress(contractNic.getMacAddress());
            }
        }

        //The name was not found, return empty string
        return "";
    }

    /**
     * Zero pads every field of the MAC address to 2 chars.  The input is expected to have 6 colon separated fields,
     * otherwise an exception is thrown.
     *
     * @param macAddress the MAC address to normalize
     * @return the padded MAC address.  If the input value was null or blank, then an empty string will be returned
     */
    private static String normalizeMacAddress(String macAddress) {
        if (macAddress == null || macAddress.isEmpty() == true) {
            return "";
        }

        String[] fields = macAddress.split(":");
        if (fields.length != 6) {
            throw new IllegalArgumentException("macAddress: " + macAddress);
        }

        String result = "";
        for (int i = 0; i < 6; i++) {
            // Only a single leading zero is added, so a one-character field reaches two
            // characters; for example, "0:1a:2:3b:4c:5" becomes "00:1a:02:3b:4c:05".
            if (fields[i].length() < 2) {
                fields[i] = "0" + fields[i];
            }

            if (i != 0) {
                result += ":";
            }

            result += fields[i];
        }

        return result;
    }
}
