/*
 * Builds a RecommendedJobOptions object from a source ServerInfo, a target ServerInfo and, for the
 * full job, an appliance host, and pairs the default job settings with qualification results from
 * JobQualificationResultsHelper. getRecommendedJobOption fills the full set: VRA options, the
 * replica VM, the NIC-to-network mapping, the volume and Lvm layouts and the replica appliance
 * info. getRecommendedJobOptionFS fills only the connection, monitor, DNS and bandwidth sections.
 * The constructor sets the shared fields that every builder reads, and the full path needs the
 * three-argument constructor because it reads the appliance host's name, networks and datastores.
 * Within the full path the VRA options must be built first, because the switch mappings, network
 * assignment and volume paths all read the replica NIC list and replica VM path that step creates.
 */
package com.selretec.uvra.job;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.net.InetAddresses;
import com.microsoft.schemas._2003._10.serialization.Duration;
import com.selretec.common.utils.DateTimeOffsetHelper;
import com.selretec.common.utils.XMLGregorianCalendarConverter;
import com.selretec.vimwrapper.IVimDatastore;
import com.selretec.vimwrapper.IVimHost;
import com.selretec.vimwrapper.IVimNetwork;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.datacontract.schemas._2004._07.doubletake_common.Workload;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPathTransformation;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.InclusionMode;
import org.datacontract.schemas._2004._07.doubletake_core.NetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_core.OperatingSystemInfo;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.RecursionMode;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core.UnicastIPAddressInfo;
import org.datacontract.schemas._2004._07.doubletake_core.Volume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfLogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfMonitoredAddressConfiguration;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfPhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfScriptPoint;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfVolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_core_contract.BandwidthSchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.CompressionLevel;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionSchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStartParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverProcessingOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverScriptConfiguration;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverTrigger;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverType;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorComparisonCriteria;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorOperationOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MonitorConfiguration;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MonitoredAddressConfiguration;
import org.datacontract.schemas._2004._07.doubletake_core_contract.OrphansSchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PingMethods;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotSchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VerifySchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfDnsDomainDetails;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreMonitorOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.DNSOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.RecommendedJobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.SystemStateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.VRAOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs_contract.BandwidthOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization.ArrayOfVirtualNetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization.ArrayOfVirtualSwitchMapping;
import org.datacontract.schemas._2004._07.doubletake_virtualization.VMInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization.VirtualNetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization.VirtualSwitchInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization.VirtualSwitchMapping;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ArrayOfVolumeOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ReplicaVMInfo;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VRAWorkloadCustomizationOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;
import org.datacontract.schemas._2004._07.system.DriveType;

/**
 * This is the helper class to populate RecommendedJobOptions based on the Source
 * server details and Target server details.
 * This class will populate all the options required to create Live Volume Recovery.
 */
public class RecommendedJobOptionsHelper {

    /**
     * Source machine description; nearly every builder reads it for the name, NICs, volumes, Lvm
     * options, OS, CPU count, memory and management port.
     */
    private ServerInfo sourceServerInfo;
    /**
     * Target machine description; it supplies the BIOS GUID for the replica appliance info and the
     * NIC addresses that getTargetAddress picks from, and it is passed to the qualification
     * helper.
     */
    private ServerInfo targetServerInfo;
    /**
     * Null when the two-argument constructor is used. The datastore lookups check for null first,
     * but the full LVRA path also calls getName and retrieveNetworks on it without a check.
     */
    private IVimHost applianceHost;
    /**
     * Used in the job name ("<source> to <this>") and as the replica appliance address and display
     * name.
     */
    private String targetHostName;

    /**
     * Engine port written by both core connection builders, so changing it affects the LVRA job
     * and the file system job alike.
     */
    private final Integer Port = 6325;

    /**
     * Reads the host name from applianceHost before the field is assigned, so applianceHost must
     * be non-null here or a NullPointerException is thrown during construction.
     */
    public RecommendedJobOptionsHelper(ServerInfo sourceServerInfo, ServerInfo targetServerInfo, IVimHost applianceHost) {

        this.sourceServerInfo = sourceServerInfo;
        targetHostName = applianceHost.getName();
        this.targetServerInfo = targetServerInfo;
        this.applianceHost = applianceHost;
    }

    /**
     * Leaves applianceHost null and takes the target name from the target server itself; this fits
     * the FS entry point, which never touches the appliance host.
     */
    public RecommendedJobOptionsHelper(ServerInfo sourceServerInfo, ServerInfo targetServerInfo) {
        this.sourceServerInfo = sourceServerInfo;
        this.targetServerInfo = targetServerInfo;
        targetHostName = targetServerInfo.getName();
    }

    /**
     *
     * gets the recommended job option object for LVRA
     * @return the RecommendedJobOptions object.
     */
    public RecommendedJobOptions getRecommendedJobOption(Workload workload) {
        // The qualification helper gets the same appliance host, which may be null if this object
        // came from the two-argument constructor.
        JobQualificationResultsHelper jobQualificationHelper = new JobQualificationResultsHelper(sourceServerInfo, targetServerInfo, applianceHost);
        RecommendedJobOptions recommendedOptions = new RecommendedJobOptions();
        // The job options and the qualification results are computed independently; neither step
        // reads the other's output.
        recommendedOptions.setJobOptions(initializeLVRAOptions(workload));
        recommendedOptions.setJobQualificationResults(jobQualificationHelper.getJobQualificationResults());
        return recommendedOptions;
    }

    /**
     *
     * gets the recommended job option object for a file system job
     * @return the RecommendedJobOptions object.
     */
    public RecommendedJobOptions getRecommendedJobOptionFS(Workload workload) {
        // Uses the helper's appliance-free constructor and its FS variant of the results, matching
        // the reduced option set built below.
        JobQualificationResultsHelper jobQualificationHelper = new JobQualificationResultsHelper(sourceServerInfo, targetServerInfo);
        RecommendedJobOptions recommendedOptions = new RecommendedJobOptions();
        recommendedOptions.setJobOptions(initializeLVRAOptionsFS(workload));
        recommendedOptions.setJobQualificationResults(jobQualificationHelper.getJobQualificationResultsFS());
        return recommendedOptions;
    }

    /**
     * Initializes the LVRA options.
     *
     * @return the job options
     */
    private JobOptions initializeLVRAOptions(Workload workload) {
        // Because the JobOptions is new, each "== null" check below fills its section with
        // defaults. The checks only skip work if the JobOptions type pre-populates a section.
        JobOptions jobOptions = new JobOptions();
        // For example, source "web01" and target name "esx-a" give the job name "web01 to esx-a".
        jobOptions.setName(sourceServerInfo.getName() + " to "
                + targetHostName);
        // Built first on purpose: the switch mapping, network assignment, volume and Lvm steps
        // below all read the replica NIC list and the replica VM path that getVRAOptions creates.
        jobOptions.setVRAOptions(this.getVRAOptions());

        jobOptions.setWorkload(workload);

        //set up the CoreConnectionOptions
        if (jobOptions.getCoreConnectionOptions() == null) {
            jobOptions.setCoreConnectionOptions(getDefaultCoreConnectionOptions());
        }

        // setup the CoreMonitorOpitons
        if (jobOptions.getCoreMonitorOptions() == null) {
            jobOptions.setCoreMonitorOptions(getDefaultCoreMonitorOptions());

        }

        //set up the DNSOptions
        if (jobOptions.getDnsOptions() == null) {
            jobOptions.setDnsOptions(DefaultDnsOptionsOptions());
        }

        //set up the SystemStateOptions
        if (jobOptions.getSystemStateOptions() == null) {
            jobOptions.setSystemStateOptions(DefaultSystemStateOptionsOptions());
        }

        //set up the BandwidthOptions
        if (jobOptions.getBandwidthOptions() == null) {
            jobOptions.setBandwidthOptions(new BandwidthOptions());
        }

        // Set the workload customization options
        if (jobOptions.getVRAOptions().getWorkloadCustomizationOptions() == null) {
            // The replica is configured to stay powered off after failover unless the caller
            // changes this flag.
            VRAWorkloadCustomizationOptions vRAWorkloadCustomizationOptions = new VRAWorkloadCustomizationOptions();
            vRAWorkloadCustomizationOptions.setPowerupReplicaAfterFailover(false);
            jobOptions.getVRAOptions().setWorkloadCustomizationOptions(vRAWorkloadCustomizationOptions);
        }

        //set up Virtual Switch Mapping
        if (jobOptions.getVRAOptions().getVirtualSwitchMapping() == null) {
            // Mappings are made from the replica NIC list, one per NIC, and must exist before
            // updateVirtualNetworkInterfaceInfo runs, because that method falls back to the first
            // mapping.
            jobOptions.getVRAOptions().setVirtualSwitchMapping(getDefaultVirtualSwitchMappings(jobOptions.getVRAOptions()));
        }

        // Set the Virtual Network mapping
        updateVirtualNetworkInterfaceInfo(jobOptions.getVRAOptions());

        //set up the VRA Options
        if (jobOptions.getVRAOptions().getVolumes() == null) {
            // The replica VM path is the target datastore URL set in getVRAOptions. Each volume's
            // virtual disk is placed there, and excluded volumes are filtered by the workload's
            // physical rules.
            jobOptions.getVRAOptions().setVolumes(initializeVolumeOptions(jobOptions.getVRAOptions().getReplicaVMInfo().getPath(), workload));
        }

        //set up the lvm volumes for LVRA
        if (jobOptions.getVRAOptions().getLvmOptions() == null) {
            // Returns null when the source reports no Lvm options, which leaves this section
            // unset.
            jobOptions.getVRAOptions().setLvmOptions(initializeLvmVolumeOptions(jobOptions.getVRAOptions().getReplicaVMInfo().getPath(), workload));
        }

        //set up replica appliance info
        if (jobOptions.getVRAOptions().getReplicaApplianceInfo() == null) {
            // Fills appliance identity from the target server's BIOS GUID and the target host
            // name.
            initializeReplicaApplianceInfo(jobOptions.getVRAOptions());
        }

        //set the target replica esx name
        jobOptions.getVRAOptions().setReplicaESXHostName(applianceHost.getName());
        return jobOptions;
    }

    /**
     * Initializes the file system job options.
     *
     * @return the job options
     */
    private JobOptions initializeLVRAOptionsFS(Workload workload) {
        // The file system path skips VRA options, system state options and every replica or volume
        // step, so applianceHost is never read here.
        JobOptions jobOptions = new JobOptions();
        jobOptions.setName(sourceServerInfo.getName() + " to "
                + targetHostName);

        jobOptions.setWorkload(workload);

        //set up the CoreConnectionOptions
        if (jobOptions.getCoreConnectionOptions() == null) {
            // Same connection defaults as the LVRA path, including the target address taken from
            // the target server's NICs.
            jobOptions.setCoreConnectionOptions(getDefaultCoreConnectionOptionsFS());
        }

        // setup the CoreMonitorOpitons
        if (jobOptions.getCoreMonitorOptions() == null) {
            jobOptions.setCoreMonitorOptions(getDefaultCoreMonitorOptions());

        }

        //set up the DNSOptions
        if (jobOptions.getDnsOptions() == null) {
            jobOptions.setDnsOptions(DefaultDnsOptionsOptions());
        }

        //set up the BandwidthOptions
        if (jobOptions.getBandwidthOptions() == null) {
            jobOptions.setBandwidthOptions(new BandwidthOptions());
        }

        return jobOptions;
    }

    /**
     * Identity for the replica appliance: the ID comes from the target's BIOS GUID, and the
     * address and display name both use targetHostName, which is the appliance host's name or the
     * target server's name depending on the constructor.
     */
    private void initializeReplicaApplianceInfo(VRAOptions vraOptions) {
        VMInfo replicaApplianceInfo = new VMInfo();
        replicaApplianceInfo.setId(targetServerInfo.getBiosGuid());
        replicaApplianceInfo.setAddress(targetHostName);
        replicaApplianceInfo.setDisplayName(targetHostName);
        vraOptions.setReplicaApplianceInfo(replicaApplianceInfo);
    }

    /**
     * Initializes the Lvm volume options.
     *
     * @return the lvm options
     */
    private LvmOptions initializeLvmVolumeOptions(String path, Workload workload) {
        // With no Lvm data on the source there is nothing to map, so null is returned rather than
        // an empty LvmOptions.
        if (sourceServerInfo.getLvmOptions() == null) {
            return null;
        }
        LvmOptions lvmOptions = new LvmOptions();

        ArrayOfVolumeGroup arrayOfVolumeGroup = new ArrayOfVolumeGroup();
        // Rebuilds each source volume group as a new object: only kept logical volumes are copied,
        // the max physical volume size comes from the target datastore, and one placeholder
        // physical volume is added.
        for (VolumeGroup volumeGroupItem : sourceServerInfo.getLvmOptions().getVolumeGroup().getVolumeGroup()) {
            VolumeGroup volumeGroup = new VolumeGroup();

            ArrayOfLogicalVolume arrayOfLogicalVolume = new ArrayOfLogicalVolume();
            ArrayOfPhysicalVolume arrayOfPhysicalVolume = new ArrayOfPhysicalVolume();

            // A logical volume is skipped only when its path is not "swap" and an exact recursive
            // exclude rule matches it, so a "swap" volume is kept even when a rule excludes it.
            for (LogicalVolume logicalVolumeItem : volumeGroupItem.getLogicalVolume().getLogicalVolume()) {

                // Will only map Logical Volume, whose physical path is not excluded.
                if (!"swap".equals(logicalVolumeItem.getPath())
                        && ifVolumeIsExcluded(logicalVolumeItem.getPath(), workload.getPhysicalRules())) {
                    continue;
                }
                LogicalVolume logicalVolume = new LogicalVolume();

                logicalVolume.setName(logicalVolumeItem.getName());
                logicalVolume.setIsSystemDrive(logicalVolumeItem.isIsSystemDrive());
                logicalVolume.setLabel(logicalVolumeItem.getLabel());
                logicalVolume.setDriveFormat(logicalVolumeItem.getDriveFormat());
                logicalVolume.setSize(logicalVolumeItem.getSize());
                logicalVolume.setTotalSize(logicalVolumeItem.getTotalSize());
                logicalVolume.setAvailableFreeSpace(logicalVolumeItem.getAvailableFreeSpace());
                logicalVolume.setDriveType(logicalVolumeItem.getDriveType());
                // The desired size is set to the source total size, so by default the replica
                // volume is given the same capacity as the source volume.
                logicalVolume.setDesiredSize(logicalVolumeItem.getTotalSize());
                // The controller, provisioning type and disk path are fixed defaults shared with
                // initializeVolumeOptions and the physical volume below, so they should be kept in
                // step.
                logicalVolume.setDiskControllerType("SCSI");
                logicalVolume.setVirtualDiskPath(path);
                logicalVolume.setDiskProvisioningType("Flat Disk");
                logicalVolume.setVolumeType(logicalVolumeItem.getVolumeType());
                logicalVolume.setMetadata(logicalVolumeItem.getMetadata());
                logicalVolume.setLogicalVolumeName(logicalVolumeItem.getLogicalVolumeName());
                arrayOfLogicalVolume.getLogicalVolume().add(logicalVolume);

            }
            volumeGroup.setLogicalVolume(arrayOfLogicalVolume);
            volumeGroup.setName(volumeGroupItem.getName());
            // The first element of the sorted list is the writable datastore with the most free
            // space, and its max file size caps each physical volume. get(0) throws
            // IndexOutOfBoundsException when every datastore is read-only or none exist.
            if (applianceHost != null) {
                List<IVimDatastore> datastoreList = orderNonReadOnlyDataStoreBasedOnMaxFreeSpace(applianceHost.retrieveDatastores());
                volumeGroup.setMaxPhysicalVolumeSize(datastoreList.get(0).getMaxFileSize());
            }
            volumeGroup.setSourceVolumeGroupSize(volumeGroupItem.getSourceVolumeGroupSize());

            // Each group gets exactly one physical volume, marked as a fixed non-system drive on
            // the same replica path; the source group's physical volumes are not copied.
            PhysicalVolume physicalVolume = new PhysicalVolume();
            physicalVolume.setDiskControllerType("SCSI");
            physicalVolume.setDiskProvisioningType("Flat Disk");
            physicalVolume.setVirtualDiskPath(path);
            physicalVolume.setIsSystemDrive(false);
            physicalVolume.setDriveType(DriveType.FIXED);
            arrayOfPhysicalVolume.getPhysicalVolume().add(physicalVolume);
            volumeGroup.setPhysicalVolume(arrayOfPhysicalVolume);

            // A group is dropped when every logical volume in it was excluded. For example, a
            // group whose only volume "/data" has a recursive exclude rule is left out entirely,
            // even though its physical volume was already built.
            if (!arrayOfLogicalVolume.getLogicalVolume().isEmpty()) {
                arrayOfVolumeGroup.getVolumeGroup().add(volumeGroup);
            }
        }

        lvmOptions.setVolumeGroup(arrayOfVolumeGroup);
        return lvmOptions;
    }

    /**
     * Returns true only for a rule whose path equals the volume path exactly, whose inclusion is
     * EXCLUDE and whose recursion is RECURSIVE. A non-recursive exclude, or a rule on "/data"
     * tested against "/data/logs", returns false. An empty rule list returns false.
     */
    private boolean ifVolumeIsExcluded(String path, ArrayOfPhysicalRule physicalRules) {
        for (PhysicalRule physicalRule : physicalRules.getPhysicalRule()) {
            if (physicalRule.getPath().equals(path) && physicalRule.getInclusion().equals(InclusionMode.EXCLUDE) && physicalRule.getRecursion().equals(RecursionMode.RECURSIVE))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Initializes the volume options.
     *
     * @return the array of Volume options
     */
    private ArrayOfVolumeOptions initializeVolumeOptions(String virtualDiskPath, Workload workload) {
        // Works like the logical volume copy in initializeLvmVolumeOptions, but for the source's
        // plain volumes. Each kept volume becomes a VolumeOptions with its desired size equal to
        // its total size and fixed disk defaults.
        List<VolumeOptions> volumes = Lists.newArrayList();
        for (Volume item : sourceServerInfo.getVolumes().getVolume()) {

            // Will only map volumes whose path is not excluded.
            if (!"swap".equals(item.getPath())
                    && ifVolumeIsExcluded(item.getPath(), workload.getPhysicalRules())) {
                continue;
            }
            VolumeOptions volume = new VolumeOptions();
            volume.setName(item.getName());
            volume.setIsSystemDrive(item.isIsSystemDrive());
            volume.setLabel(item.getLabel());
            volume.setDriveFormat(item.getDriveFormat());
            volume.setTotalSize(item.getTotalSize());
            volume.setAvailableFreeSpace(item.getAvailableFreeSpace());
            volume.setDriveType(item.getDriveType());
            volume.setDesiredSize(item.getTotalSize());
            volume.setDiskControllerType("SCSI");
            volume.setVirtualDiskPath(virtualDiskPath);
            volume.setDiskProvisioningType("Flat Disk");
            volume.setVolumeType(item.getVolumeType());
            volume.setMetadata(item.getMetadata());
            volumes.add(volume);
        }
        // The returned array is never null; when every volume is excluded it is simply empty.
        ArrayOfVolumeOptions arrayOfVolumeOption = new ArrayOfVolumeOptions();
        if (!volumes.isEmpty()) {
            arrayOfVolumeOption.getVolumeOptions().addAll(volumes);
        }
        return arrayOfVolumeOption;
    }

    /**
     * The source and replica NIC lists hold the same objects, so the network set here is visible
     * through both. A NIC takes the target label of a mapping whose source label equals its
     * description (the last match wins if several do). A NIC with no match gets the first
     * mapping's target. Example: description "eth0" matched by mapping eth0→"net-a" gives "net-a".
     */
    private void updateVirtualNetworkInterfaceInfo(VRAOptions vraOptions) {

        for (VirtualNetworkInterfaceInfo m : vraOptions.getReplicaNetworkInterfaceInfo().getVirtualNetworkInterfaceInfo()) {
            boolean found = false;
            for (VirtualSwitchMapping vMapping : vraOptions.getVirtualSwitchMapping().getVirtualSwitchMapping()) {
                if (vMapping.getSourceVirtualSwitch().getLabel().equals(m.getDescription())) {
                    m.setVirtualNetwork(vMapping.getTargetVirtualSwitch().getLabel());
                    found = true;
                }
            }
            if (!found) {
                // The mapping list has one entry per replica NIC, so it can only be empty when
                // there are no NICs, and then this loop body never runs.
                m.setVirtualNetwork(vraOptions.getVirtualSwitchMapping().getVirtualSwitchMapping().get(0).getTargetVirtualSwitch().getLabel());
            }
        }
    }

    /**
     * Produces one mapping per replica NIC. The source label is the NIC description and the target
     * label is always the first appliance network's name, so every NIC starts on the same network.
     * Switch UUIDs are left empty. This needs at least one appliance network whenever there is a
     * replica NIC, because switches.get(0) throws on an empty list.
     */
    private ArrayOfVirtualSwitchMapping getDefaultVirtualSwitchMappings(VRAOptions vraOptions) {
        List<VirtualSwitchInfo> switches = Lists.newArrayList();

        for (IVimNetwork applianceNetwork : applianceHost.retrieveNetworks()) {
            VirtualSwitchInfo vSwitch = new VirtualSwitchInfo();
            vSwitch.setLabel(applianceNetwork.getName());
            vSwitch.setSwitchUuid("");
            switches.add(vSwitch);
        }

        List<VirtualSwitchMapping> vsMappings = Lists.newArrayList();
        // The list elements are VirtualNetworkInterfaceInfo and are read through their
        // NetworkInterfaceInfo type; only the description is used.
        for (NetworkInterfaceInfo n : vraOptions.getReplicaNetworkInterfaceInfo().getVirtualNetworkInterfaceInfo()) {
            VirtualSwitchMapping vsMapping = new VirtualSwitchMapping();
            // Set the source virtual switch from source NiC Description
            VirtualSwitchInfo sourceVirtualSwitch = new VirtualSwitchInfo();
            sourceVirtualSwitch.setLabel(n.getDescription());
            sourceVirtualSwitch.setSwitchUuid("");
            vsMapping.setSourceVirtualSwitch(sourceVirtualSwitch);

            // Set the target virtual switch as one of the appliance NiC label
            VirtualSwitchInfo targetVirtualSwitch = new VirtualSwitchInfo();
            if (switches.get(0) != null) {
                targetVirtualSwitch.setLabel(switches.get(0).getLabel());
            } else {
                targetVirtualSwitch.setLabel("");
            }
            targetVirtualSwitch.setSwitchUuid("");
            vsMapping.setTargetVirtualSwitch(targetVirtualSwitch);
            vsMappings.add(vsMapping);
        }

        ArrayOfVirtualSwitchMapping arrayOfVsSwitchMapping = new ArrayOfVirtualSwitchMapping();
        arrayOfVsSwitchMapping.getVirtualSwitchMapping().addAll(vsMappings);
        return arrayOfVsSwitchMapping;
    }

    /**
     * Monitoring defaults: the configuration is named after the source, uses normal failover,
     * requires user intervention, and fails over only when all monitored addresses fail. The
     * source endpoint comes from serverEndPoint and the addresses from getIpsToMonitor. The total
     * time allowed is enabled.
     */
    private CoreMonitorOptions getDefaultCoreMonitorOptions() {
        CoreMonitorOptions coreMonitorOptions = new CoreMonitorOptions();

        MonitorConfiguration monitorConfiguration = new MonitorConfiguration();
        monitorConfiguration.setName(sourceServerInfo.getName());
        monitorConfiguration.setFailoverType(FailoverType.NORMAL);

        FailoverProcessingOptions fPOptiopns = new FailoverProcessingOptions();
        fPOptiopns.getValue().add(
                "UserInterventionRequired");
        monitorConfiguration.setProcessingOptions(fPOptiopns);

        monitorConfiguration.setSourceAddress(serverEndPoint(sourceServerInfo));
        monitorConfiguration.setTrigger(FailoverTrigger.ALL_ADDRESSES_FAIL);
        monitorConfiguration.setAddresses(getIpsToMonitor());
        monitorConfiguration.setScripts(new FailoverScriptConfiguration());

        // The same duration helper that builds the ten-second ping interval in getIpsToMonitor,
        // here with arguments 0, 5, 0.
        coreMonitorOptions.setTotalTimeAllowed(DateTimeOffsetHelper.getDurationTime(0, 5, 0));
        coreMonitorOptions.setUseTotalTimeAllowed(true);
        coreMonitorOptions.setMonitorConfiguration(monitorConfiguration);
        return coreMonitorOptions;
    }

    /**
     * Sets up the DNS options
     *
     * @return dns options
     */
    private DNSOptions DefaultDnsOptionsOptions() {
        // Domains start as an empty list; both server name fields are filled from the source
        // server's name.
        DNSOptions dnsOptions = new DNSOptions();
        dnsOptions.setSourceServerName(sourceServerInfo.getName());
        dnsOptions.setTargetServerName(sourceServerInfo.getName());
        dnsOptions.setDomains(new ArrayOfDnsDomainDetails());
        return dnsOptions;
    }

    /**
     * Sets up the system state options
     *
     * @return system state options
     */
    private SystemStateOptions DefaultSystemStateOptionsOptions() {
        // Returns a SystemStateOptions with whatever its own constructor sets; no fields are
        // changed here.
        SystemStateOptions ssmOptions = new SystemStateOptions();
        return ssmOptions;
    }

    /**
     * Gets the IPs to monitor.
     *
     * @return the IPs to monitor
     */
    private ArrayOfMonitoredAddressConfiguration getIpsToMonitor() {
        List<MonitoredAddressConfiguration> ipsToMonitor = Lists.newArrayList();
        for (UnicastIPAddressInfo ipaddress : PopulateSourceAddresses()) {
            MonitoredAddressConfiguration monitoredAddressConfiguration = new MonitoredAddressConfiguration();
            monitoredAddressConfiguration.setAddress(ipaddress.getIPAddress());
            monitoredAddressConfiguration.setSubnetMask(ipaddress.getIPv4Mask());
            monitoredAddressConfiguration.setMaxPingAttempts(new Short("20"));
            PingMethods pingMethods = new PingMethods();
            pingMethods.getValue().add("None");
            monitoredAddressConfiguration.setPingMethods(pingMethods);
            monitoredAddressConfiguration.setPingInterval(DateTimeOffsetHelper.getDurationTime(0, 0, 10)); //10 seconds
            ipsToMonitor.add(monitoredAddressConfiguration);
        }
        ArrayOfMonitoredAddressConfiguration arrayOfMonitoredAddress = new ArrayOfMonitoredAddressConfiguration();
        arrayOfMonitoredAddress.getMonitoredAddressConfiguration().addAll(ipsToMonitor);
        return arrayOfMonitoredAddress;
    }

    /**
     * Populate source addresses.
     *
     * @return the list
     */
    private List<UnicastIPAddressInfo> PopulateSourceAddresses() {

        List<UnicastIPAddressInfo> sourceIps = Lists.newArrayList();
        for (NetworkInterfaceInfo nic : sourceServerInfo.getNetworkInterfaces().getNetworkInterfaceInfo()) {
            for (UnicastIPAddressInfo ip : nic.getIPAddresses().getUnicastIPAddressInfo()) {
                if (!ip.getIPAddress().equals("0.0.0.0")) {
                    sourceIps.add(ip);
                }
            }
        }
        return sourceIps;
    }

    /**
     * Gets the server end point.
     *
     * @param serverInfo the server info
     * @return the server end point
     */
    private String serverEndPoint(ServerInfo serverInfo) {
        String serverEndPoint = "";
        Iterator nicIterator;
        NetworkInterfaceInfo nic;
        // The port always comes from sourceServerInfo, not from the argument; the only caller
        // passes sourceServerInfo, so the two agree.
        if (IsValidIP(serverInfo.getName())) {
            serverEndPoint = serverInfo.getName().trim() + ":"
                    + sourceServerInfo.getManagementPort();
        } else {
            if (serverInfo.getNetworkInterfaces() != null) {
                nicIterator = serverInfo.getNetworkInterfaces().getNetworkInterfaceInfo().iterator();
                if (nicIterator.hasNext()) {
                    nic = (NetworkInterfaceInfo) nicIterator.next();
                    // Iterables.find throws NoSuchElementException when the first NIC has no
                    // non-null unicast address, instead of falling back to "".
                    String ipAddress = Iterables.find(nic.getIPAddresses().getUnicastIPAddressInfo(), Predicates.<UnicastIPAddressInfo>notNull()).getIPAddress();
                    serverEndPoint = ipAddress.trim() + ":"
                            + sourceServerInfo.getManagementPort();
                }
            }
        }
        return serverEndPoint;
    }

    /**
     * Checks if is valid ip.
     *
     * @param ipString the ip string
     * @return true, if is valid ip
     */
    private boolean IsValidIP(String ipString) {
        if (InetAddresses.isInetAddress(ipString)) {
            InetAddress inetAddress = InetAddresses.forString(ipString);
            if (inetAddress.isLoopbackAddress()) {
                return false;
            } else if (inetAddress.getHostAddress().equals("0.0.0.0")) {
                return false;
            } else if (inetAddress.getHostAddress().equals("::0")) {
                return false;
            } else if (ipString.equals("localhost")) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Gets the default core connection options for File System Job.
     * @return the default core connection options
     */
    private CoreConnectionOptions getDefaultCoreConnectionOptionsFS() {
        // Its body matches getDefaultCoreConnectionOptions, so a change meant for both job types
        // must be made in both methods.
        CoreConnectionOptions coreConnectionOptions = new CoreConnectionOptions();
        coreConnectionOptions.setConnectionStartParameters(createConnectionStartParameter());
        coreConnectionOptions.setTargetAddress(getTargetAddress());
        coreConnectionOptions.setTargetEnginePort(Port);
        coreConnectionOptions.setPathTransformations(new ArrayOfPathTransformation());
        return coreConnectionOptions;
    }

    /**
     * Gets the default core connection options for LV Job.
     * @return the default core connection options
     */
    private CoreConnectionOptions getDefaultCoreConnectionOptions() {
        // Connection defaults for the LVRA job: start parameters from
        // createConnectionStartParameter, the target address from getTargetAddress, the fixed
        // engine port and an empty path transformation list.
        CoreConnectionOptions coreConnectionOptions = new CoreConnectionOptions();
        coreConnectionOptions.setConnectionStartParameters(createConnectionStartParameter());
        coreConnectionOptions.setTargetAddress(getTargetAddress());
        coreConnectionOptions.setTargetEnginePort(Port);
        coreConnectionOptions.setPathTransformations(new ArrayOfPathTransformation());
        return coreConnectionOptions;
    }

    /**
     * Gets the target address.
     *
     * @return the target address
     */
    public String getTargetAddress() {
        Predicate<UnicastIPAddressInfo> unicastAddressesInNiC = new Predicate<UnicastIPAddressInfo>() {
            @Override
            public boolean apply(UnicastIPAddressInfo attr) {
                return !attr.getIPAddress().equals("0.0.0.0");
            }
        };

        Function<UnicastIPAddressInfo, String> getIPAddressFromUnicast = new Function< UnicastIPAddressInfo, String>() {
            @Override
            public String apply(final UnicastIPAddressInfo arg0) {
                return arg0.getIPAddress();
            }
        };

        // transformAndConcat flattens the per-NIC filtered lists into one sequence before sorting.
        ImmutableList<UnicastIPAddressInfo> unicastIPAddressList = FluentIterable
                .from(targetServerInfo.getNetworkInterfaces()
                        .getNetworkInterfaceInfo())
                .transformAndConcat(
                        new Function<NetworkInterfaceInfo, List<UnicastIPAddressInfo>>() {
                            @Override
                            public List<UnicastIPAddressInfo> apply(
                                    final NetworkInterfaceInfo arg0) {
                                return Lists.newArrayList(Iterables.filter(arg0.getIPAddresses().getUnicastIPAddressInfo(), unicastAddressesInNiC));
                            }

                        }).toSortedList(new Comparator<UnicastIPAddressInfo>() {

                    @Override
                    public int compare(UnicastIPAddressInfo o1, UnicastIPAddressInfo o2) {
                        return 1;
                    }
                });

        List<UnicastIPAddressInfo> unicastArrayList = Lists.newArrayList();
        unicastArrayList.addAll(unicastIPAddressList);
        FluentIterable < String > iterable = FluentIterable.<UnicastIPAddressInfo>from(unicastArrayList).transform(getIPAddressFromUnicast);
        if (unicastArrayList.size() > 0) {
            return unicastArrayList.get(0).getIPAddress();
        } else {
            return null;
        }
    }

    /**
     * Creates the connection start parameter.
     *
     * @return the connection start parameters
     */
    private ConnectionStartParameters createConnectionStartParameter() {
        // Connection defaults: mirroring, path blocking and replication on; encryption and restore
        // off; empty script points, snapshot schedule and archive location; nested compression,
        // mirror and schedule objects from the helpers below.
        ConnectionStartParameters connectionStartParameter = new ConnectionStartParameters();
        connectionStartParameter.setCompressionLevel(createCompressionLevel());
        connectionStartParameter.setIsEncrypted(false);
        connectionStartParameter.setIsMirrorEnabled(true);
        connectionStartParameter.setIsPathBlockingEnabled(true);
        connectionStartParameter.setIsReplicationEnabled(true);
        connectionStartParameter.setIsRestore(false);
        connectionStartParameter.setMirrorParameters(createMirrorParameters());
        connectionStartParameter.setSchedule(createConnectionSchedule());
        connectionStartParameter.setScriptPoints(new ArrayOfScriptPoint());
        connectionStartParameter.setSnapshotSchedule(new SnapshotSchedule());
        connectionStartParameter.setArchiveBinLocation("");
        return connectionStartParameter;
    }

    /**
     * Creates the compression level.
     *
     * @return the compression level
     */
    private CompressionLevel createCompressionLevel() {
        CompressionLevel compressionLevel = new CompressionLevel();
        // The compression level value is passed through unchanged; this method sets nothing else
        // on the object.
        compressionLevel.setLevel(-1);
        return compressionLevel;
    }

    /**
     * Creates the connection schedule.
     *
     * @return the connection schedule
     */
    private ConnectionSchedule createConnectionSchedule() {
        // The verify schedule is disabled, with a zero-length interval, an empty options list,
        // comparison criterion "None" and a start time of now. Orphan processing is enabled, and
        // the bandwidth schedule keeps its constructor defaults.
        ConnectionSchedule connectionSchedule = new ConnectionSchedule();
        VerifySchedule verifySchedule = new VerifySchedule();
        MirrorOperationOptions mirrorOperationOptions = new MirrorOperationOptions();
        // The returned list is not changed, so the verify options stay empty.
        mirrorOperationOptions.getValue();
        verifySchedule.setOptions(mirrorOperationOptions);

        MirrorComparisonCriteria mirrorComparisonCriteria = new MirrorComparisonCriteria();
        mirrorComparisonCriteria.getValue().add("None");
        verifySchedule.setCriteria(mirrorComparisonCriteria);

        Duration d = new Duration();
        javax.xml.datatype.Duration durationMilliSeconds = null;
        // If DatatypeFactory cannot be created, the exception is only printed, and the interval is
        // set to a Duration wrapper holding null rather than failing the build.
        try {
            durationMilliSeconds = DatatypeFactory.newInstance().newDuration(0L);
        } catch (DatatypeConfigurationException e) {
            e.printStackTrace();
        }
        d.setValue(durationMilliSeconds);

        verifySchedule.setInterval(d);
        verifySchedule.setIsEnabled(false);
        // The start time is taken when the options are built, so two calls give different
        // timestamps.
        verifySchedule.setStartTime(XMLGregorianCalendarConverter.asXMLGregorianCalendar(new Date()));
        connectionSchedule.setVerify(verifySchedule);
        OrphansSchedule orphansSchedule = new OrphansSchedule();
        orphansSchedule.setIsEnabled(true);

        connectionSchedule.setOrphans(orphansSchedule);

        connectionSchedule.setBandwidth(new BandwidthSchedule());
        return connectionSchedule;
    }

    /**
     * Creates the mirror parameters.
     *
     * @return the mirror parameters
     */
    private MirrorParameters createMirrorParameters() {
        // Mirror defaults: synchronize, process orphans and calculate differences, comparing files
        // by checksum. The job-level orphan setting is not overridden.
        MirrorParameters mirrorParamters = new MirrorParameters();
        MirrorOperationOptions mirrorOperationOptions = new MirrorOperationOptions();
        mirrorOperationOptions.getValue().add("Synchronize");
        mirrorOperationOptions.getValue().add("ProcessOrphans");
        mirrorOperationOptions.getValue().add("CalculateDifferences");
        mirrorParamters.setOptions(mirrorOperationOptions);
        MirrorComparisonCriteria mirrorComparisonCriteria = new MirrorComparisonCriteria();
        mirrorComparisonCriteria.getValue().add("Checksum");
        mirrorParamters.setComparisonCriteria(mirrorComparisonCriteria);
        mirrorParamters.setOverrideJobOrphansProcessing(false);

        return mirrorParamters;
    }

    /**
     * Builds the VRA options from the source: VM identity, NIC copies for both the source and
     * replica lists, and replica VM sizing. When an appliance host is present it also picks the
     * replica path, which later steps reuse.
     */
    private VRAOptions getVRAOptions() {
        VRAOptions vraOptions = new VRAOptions();
        VMInfo vmInfo = new VMInfo();
        vmInfo.setAddress(sourceServerInfo.getName());
        vmInfo.setDisplayName(sourceServerInfo.getName());
        // The boot volume string is stored as bytes in the platform default charset.
        vmInfo.setBootVolumeSignature(sourceServerInfo.getBootVolume().getBytes());
        vmInfo.setSystemDirectory("/");
        vraOptions.setSourceVmInfo(vmInfo);

        List<VirtualNetworkInterfaceInfo> vNics = Lists.newArrayList();
        for (NetworkInterfaceInfo nic : sourceServerInfo.getNetworkInterfaces().getNetworkInterfaceInfo()) {

            // Each source NIC is copied field by field into a VirtualNetworkInterfaceInfo; the
            // virtual network stays unset until updateVirtualNetworkInterfaceInfo runs.
            VirtualNetworkInterfaceInfo vNetworkInterface = new VirtualNetworkInterfaceInfo();
            vNetworkInterface.setDescription(nic.getDescription());
            vNetworkInterface.setIPAddresses(nic.getIPAddresses());
            vNetworkInterface.setMacAddress(nic.getMacAddress());
            vNetworkInterface.setName(nic.getName());
            vNetworkInterface.setPnpInstanceId(nic.getPnpInstanceId());
            vNetworkInterface.setGateways(nic.getGateways());
            vNetworkInterface.setGuid(nic.getGuid());
            vNetworkInterface.setDnsServers(nic.getDnsServers());
            vNics.add(vNetworkInterface);
        }

        // Each list is created only when absent, so the addAll calls below can rely on both lists
        // existing.
        if (vraOptions.getSourceNetworkInterfaceInfo() == null) {
            ArrayOfVirtualNetworkInterfaceInfo arr = new ArrayOfVirtualNetworkInterfaceInfo();
            vraOptions.setSourceNetworkInterfaceInfo(arr);

        }
        if (vraOptions.getReplicaNetworkInterfaceInfo() == null) {
            ArrayOfVirtualNetworkInterfaceInfo arr = new ArrayOfVirtualNetworkInterfaceInfo();
            vraOptions.setReplicaNetworkInterfaceInfo(arr);
        }

        // Both lists receive the same NIC objects, so a change to one replica NIC also shows up in
        // the source list.
        vraOptions.getSourceNetworkInterfaceInfo().getVirtualNetworkInterfaceInfo().addAll(vNics);
        vraOptions.getReplicaNetworkInterfaceInfo().getVirtualNetworkInterfaceInfo().addAll(vNics);

        vraOptions.setIsWANFailoverEnabled(false);
        vraOptions.setIsSourceHostCluster(false);

        ReplicaVMInfo replicaVMInfo = new ReplicaVMInfo();
        // The replica gets the source's processor count and memory size unchanged, and its name
        // has "_Replica" appended, e.g. "web01" becomes "web01_Replica".
        replicaVMInfo.setCpus(sourceServerInfo.getProcessorCount());
        replicaVMInfo.setMemory(sourceServerInfo.getMemorySize());
        replicaVMInfo.setDisplayName(sourceServerInfo.getName() + "_Replica");
        replicaVMInfo.setSystemDirectory("/");
        // Place the replica on the writable datastore with the most free space
        if (applianceHost != null) {
            List<IVimDatastore> datastoreList = orderNonReadOnlyDataStoreBasedOnMaxFreeSpace(applianceHost.retrieveDatastores());
            // The datastore URL becomes the replica VM path, which the volume and Lvm steps use as
            // the virtual disk path. get(0) needs at least one writable datastore.
            replicaVMInfo.setPath(datastoreList.get(0).getUrl());
            replicaVMInfo.setPrestageFolder("");
        } else {
            // Without an appliance host no path is set, and only the staging folder is filled.
            replicaVMInfo.setPrestageFolder("/mnt/staging-ssm");
        }
        // May store null or "Not Supported" when getGuestOS does not recognise the system.
        replicaVMInfo.setOperatingSystem(getGuestOS(sourceServerInfo.getOperatingSystem()));
        vraOptions.setReplicaVMInfo(replicaVMInfo);

        return vraOptions;

    }

    /**
     * Returns a new list of the writable datastores, sorted from most to least free space; the
     * input list is left in its original order. Example: free space 50, 200 and 120 on writable
     * stores plus 500 on a read-only one gives 200, 120, 50.
     */
    private List<IVimDatastore> orderNonReadOnlyDataStoreBasedOnMaxFreeSpace(List<IVimDatastore> datastoreList) {

        // Will return sort list based on freespace
        Comparator<IVimDatastore> ordering = new Comparator<IVimDatastore>() {
            @Override
            public int compare(IVimDatastore rule1, IVimDatastore rule2) {
                // The sign of the long difference is returned instead of the difference itself,
                // because casting a large long difference to int could flip its sign.
                long diff = rule1.getFreeSpace() - rule2.getFreeSpace();
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                }
                return 0;
            }
        };

        // Will return data store
        Predicate<IVimDatastore> isNONReadOnly = new Predicate<IVimDatastore>() {
            @Override
            public boolean apply(IVimDatastore input) {
                if (!input.isReadOnly()) {
                    return true;
                }
                return false;
            }
        };

        // Will represent only non readOnly and order by free space datastore
        ArrayList<IVimDatastore> nonReadOnlyDatastore = Lists.newArrayList(Iterables.filter(datastoreList, isNONReadOnly));
        // The comparator orders ascending, so reverseOrder puts the largest free space first, at
        // index 0, where callers read it.
        Collections.sort(nonReadOnlyDatastore, Collections.reverseOrder(ordering));
        return nonReadOnlyDatastore;

    }

    private String getGuestOS(OperatingSystemInfo operatingSystem) {
        String guestOS = null;
        // The guest type is chosen by substrings of the service pack string, not the OS name,
        // tested in order: for Red Hat the release's major number, for SUSE "10" before "11". An
        // x86 or x64 system that matches none of these, or Red Hat without release 5 or 6, returns
        // null. Any other architecture returns "Not Supported".
        switch (operatingSystem.getArchitecture()) {
            case X_86:
                // Every branch calls contains on the service pack text, so a null service pack
                // throws NullPointerException on the x86 and x64 paths.
                if (operatingSystem.getServicePack().contains("Red Hat")) {
                    if (operatingSystem.getServicePack().contains("release 5")) {
                        guestOS = "rhel5Guest";
                    } else if (operatingSystem.getServicePack().contains("release 6")) {
                        guestOS = "rhel6Guest";
                    }
                } else if (operatingSystem.getServicePack().contains("CentOS")) {
                    guestOS = "centosGuest";
                } else if (operatingSystem.getServicePack().contains("Ubuntu")) {
                    guestOS = "ubuntuGuest";
                } else if (operatingSystem.getServicePack().contains("SUSE Linux Enterprise Server")) {
                    // Because "10" is tested first, service pack text that contains "10" anywhere,
                    // for example in a patch number, maps to the "sles10" guest even if it also
                    // contains "11".
                    if (operatingSystem.getServicePack().contains("10")) {
                        guestOS = "sles10Guest";
                    } else if (operatingSystem.getServicePack().contains("11")) {
                        guestOS = "sles11Guest";
                    } else {
                        guestOS = "slesGuest";
                    }
                }
                break;

            case X_64:
                if (operatingSystem.getServicePack().contains("Red Hat")) {
                    if (operatingSystem.getServicePack().contains("release 5")) {
                        guestOS = "rhel5_64Guest";
                    } else if (operatingSystem.getServicePack().contains("release 6")) {
                        guestOS = "rhel6_64Guest";
                    }
                } else if (operatingSystem.getServicePack().contains("CentOS")) {
                    guestOS = "centos64Guest";
                } else if (operatingSystem.getServicePack().contains("Ubuntu")) {
                    guestOS = "ubuntu64Guest";
                } else if (operatingSystem.getServicePack().contains("SUSE Linux Enterprise Server")) {
                    // Same order as the x86 branch: "10" wins over "11", and text with neither
                    // gets the generic 64-bit guest name.
                    if (operatingSystem.getServicePack().contains("10")) {
                        guestOS = "sles10_64Guest";
                    } else if (operatingSystem.getServicePack().contains("11")) {
                        guestOS = "sles11_64Guest";
                    } else {
                        guestOS = "sles64Guest";
                    }
                }
                break;

            default:
                // Architectures other than X_86 and X_64 get this fixed text rather than null.
                guestOS = "Not Supported";
                break;
        }


        return guestOS;

    }
}
