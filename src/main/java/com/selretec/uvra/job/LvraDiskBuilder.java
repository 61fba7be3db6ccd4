package com.selretec.uvra.job;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.selretec.common.utils.StorageUnit;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.vimwrapper.IVimDatastore;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimControllerKeyLookup;
import com.selretec.vimwrapper.VimDiskInfo;
import com.selretec.vimwrapper.VimService;
import com.selretec.vimwrapper.VimVmdkProperties;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.PhysicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.UVRAVolumePersistedState;
import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.VolumeOptions;

/**
 * Builder of Disks on LVRA replica.
 * 
 * This gathers info necessary to build disks on the replica like which vm controller key and bus, which
 * unit number, which owning device disk, etc.  It in part uses cached data from the UVRAVolumePersistedStateMap.
 * 
 * If no persisted state exists for a volume, the boot flag is guessed from the configuration.
 */
public class LvraDiskBuilder extends DiskBuilderImpl {

    /**
     * Holds the dependencies used by computeJobDisks and convertVolumeOptions.
     */
    private VimServiceProvider vimServiceProvider;
    
    private DiskConfigurationProvider diskConfigurationProvider;
    private ReplicaConfiguration replicaConfiguration;
    private final Log jobLog;
    private String jobId;
    private JobPersistentProvider jobPersistentProvider;
        
    public LvraDiskBuilder(
            VimServiceProvider vimServiceProvider, 
            DiskConfigurationProvider diskConfigurationProvider,
            ReplicaConfiguration replicaConfiguration,
            Log jobLog,
            CheckAttachedDisksBuilder checkAttachedBuilder,
            String jobId,
            JobPersistentProvider jobPersistentProvider) {
        this.vimServiceProvider = vimServiceProvider;
        this.diskConfigurationProvider = diskConfigurationProvider;
        this.replicaConfiguration = replicaConfiguration;
        this.jobLog = jobLog;
        this.jobId = jobId;
        this.jobPersistentProvider = jobPersistentProvider;
    }
        
    /**
     * Compute JobDisks.
     * 
     */
    @Override
    public JobDisks computeJobDisks() throws Exception {
        // Builds one VimDiskInfo per configured volume, logical volumes included, in configuration
        // order.
        JobDisks result = new JobDisks();
        List<VolumeOptions> volumeOptions = diskConfigurationProvider.concatenateAllDisksWithLogical();
        VolumePersistedStateMap volumePersistedStateMap = jobPersistentProvider.getClonedVolumePersistedStateMap();
        VimService vimService = null;
        try {
            // Acquire and use a VC connection
            vimService = vimServiceProvider.newVimService();
            // A missing replica VM is not fatal. Replica controller keys and vmdk names are then
            // left unset for every volume.
            IVimVm replicaVm = vimServiceProvider.retrieveReplicaVm(vimService, replicaConfiguration.getReplicaDisplayName());            
            if (replicaVm == null) {
                jobLog.error("Replica VM cannot be found.  Will attempt to work with any remaining job disks.");
            }
            IVimVm applianceVm = vimServiceProvider.retrieveApplianceVm(vimService);
            VimControllerKeyLookup replicaLookup = null;
            if (replicaVm != null) {
                replicaLookup = new VimControllerKeyLookup(replicaVm.retrieveScsiControllersInfo()); 
            }
            VimControllerKeyLookup applianceLookup = new VimControllerKeyLookup(applianceVm.retrieveScsiControllersInfo());

            // Retrieve mappings from scsi bus/unit to vmdk properties
            VmdkMatcher replicaDiskVmdkProperties = new VmdkMatcher();
            // Left empty without a replica, so every vmdk lookup below yields null.
            if (replicaVm != null) {
                replicaDiskVmdkProperties.addAll(replicaVm.retrieveVimVmdkProperties());
            }
            
            // Get the Volume groups (created or preexisting) and their pv/lvs
            Map<VolumeOptions,VolumeGroup> volumeGroupLookup = Maps.newHashMap();
            Set<VolumeGroup> preexistingVolumeGroups = Sets.newHashSet();
            // Keyed by volume object so each volume finds its group. Logical volumes go through a
            // raw Map because they are not statically VolumeOptions.
            for(VolumeGroup vg : diskConfigurationProvider.getVolumeGroups(DiskOrigin.CreateOrPreExisting)) {
            	for(LogicalVolume lv : vg.getLogicalVolume().getLogicalVolume())
            	{
            		((Map) volumeGroupLookup).put(lv, vg);
            	}
            	for(PhysicalVolume pv : vg.getPhysicalVolume().getPhysicalVolume())
            	{
            		volumeGroupLookup.put(pv, vg);
            		
            		// One preexisting physical volume marks its whole group as preexisting. The
            		// set absorbs repeated adds.
            		if (VolumeOptionsHelper.isPreexisting(pv))
            		{
            			preexistingVolumeGroups.add(vg);
            		}
            	}
            }
                        
            // Start converting volume options to vim disk info
            for (int i = 0; i < volumeOptions.size(); ++i) {
                VolumeOptions vo = volumeOptions.get(i);
                
                String uvraVolumePersistedStateKey = VolumePersistedStateMap.computeUvraVolumePersistedStateKey(vo);
                UVRAVolumePersistedState state = volumePersistedStateMap.getPersistedStateByKey(uvraVolumePersistedStateKey);

                VimVmdkProperties vmdk = null;
                // The bus and unit recorded in persisted state locate the replica vmdk. Without
                // state, no vmdk is looked up.
                if (state != null) {
                    // Retrieve vmdk properties for volume from UVRA state                
                    vmdk = replicaDiskVmdkProperties.get(state.getReplicaVmSCSIBus(), state.getReplicaVmSCSIUnitNumber());
                }
                
                VolumeGroup volumeGroup =volumeGroupLookup.get(vo);
                // Volumes outside any group get a null group and count as not preexisting.
                boolean volumeGroupIsPreexisting = volumeGroup == null ? false : preexistingVolumeGroups.contains(volumeGroup);
                
                VimDiskInfo vimDiskInfo = convertVolumeOptions(
                    vimService,
                    vimServiceProvider,
                    vo,
                    volumeGroup,
                    volumeGroupIsPreexisting,
                    state,
                    applianceLookup,
                    replicaLookup,
                    vmdk,
                    replicaConfiguration,
                    diskConfigurationProvider,
                    uvraVolumePersistedStateKey);                                                
                result.add(vimDiskInfo);
                
                // Only volumes whose datastore was resolved are added to the lookup, so logical
                // volumes never are.
                if (vimDiskInfo.getDatastoreName() != null) {
                    result.addDatastoreLookup(vo.getVirtualDiskPath(), vimDiskInfo.getDatastoreName());
                }
            }
            
        } finally {
            // Release the VC connection
            vimServiceProvider.releaseVimService(vimService); 
        }
        return result;
    }

    /**
     * Helper method to convert a single VolumeOptions to a VimDiskInfo
     *  
     */
    VimDiskInfo convertVolumeOptions(
            VimService vimService,
            VimServiceProvider vimServiceProvider,
            VolumeOptions vo, 
            VolumeGroup volumeGroup,
            boolean volumeGroupIsPreexisting,
            UVRAVolumePersistedState state, 
            VimControllerKeyLookup applianceLookup,  
            VimControllerKeyLookup replicaLookup,
            VimVmdkProperties vmdk,
            ReplicaConfiguration replicaConfiguration,
            DiskConfigurationProvider diskConfigurationProvider,
            String uvraVolumePersistedStateKey
            ) throws Exception {
        VimDiskInfo result = new VimDiskInfo();
                
        IVimDatastore datastore = null;
        result.setUvraVolumePersistedStateKey(uvraVolumePersistedStateKey);
        result.setVolumeName(vo.getName());
        result.setOwningVolumeGroupIsPreexisting(volumeGroupIsPreexisting);

        // Logical volumes have no vmdk of their own. Disk type, file, datastore and mode stay
        // unset for them.
        if (!((Object) vo instanceof LogicalVolume)) {
            // These are applicable only to physical partition and physical lvm volumes

            // Disk Type
            String dpt = vo.getDiskProvisioningType();
            if((dpt != null) && !dpt.isEmpty()) {
            	result.setDiskType(diskConfigurationProvider.convertDiskControllerTypeString(dpt));    
            }
            
            // Vmdk File Name
            result.setFile(replicaConfiguration.computeVmdkPath(vo));
            
            // Disk Store
            datastore = vimServiceProvider.getStorageLocation(vimService, vo.getVirtualDiskPath());
            if (datastore != null) {
                result.setDatastoreName(datastore.getName());
                result.setDatastoreUrl(datastore.getUrl());
                result.setDatastoreMob(datastore.getManagedObject());
            }
                        
            // Disk Mode
            result.setMode("persistent");
        }
                
        // Vmdk Size
        Long desiredSize = vo.getDesiredSize();
        if (desiredSize != null) {            
            // Integer division drops any partial megabyte. 8,388,608 bytes gives 8 and 5,000,000
            // gives 4.
            result.setSizeMB(vo.getDesiredSize() / StorageUnit.MB.getBytes());
        }
                
        // The boot flag comes from persisted state when present, otherwise from the boot volume
        // name in the configuration.
        if (state == null) {
            // No persisted state; determine the boot flag from the configuration.
            result.setBoot(isBootVolume(diskConfigurationProvider.findBootVolumeName(), vo, volumeGroup));
        } else {
            // Boot flag
            result.setBoot(state.isIsSystemDrive());
            
            // Appliance vm bus and unit number
            result.setApplianceBus(state.getApplianceSCSIBus());
            result.setApplianceUnitNumber(state.getApplianceSCSIUnitNumber());
            if (!((Object) vo instanceof LogicalVolume)) {
                // Appliance vm controller key
                result.setApplianceCtrlKey(applianceLookup.findControllerKeyForBus(state.getApplianceSCSIBus()));
            }
            
            // Source Vmdk Unit Number
            result.setSourceUnitNumber(state.getSourceISCSIUnitNumber());            
            
            // Replica vm bus and unit number
            result.setReplicaBus(state.getReplicaVmSCSIBus());
            result.setReplicaUnitNumber(state.getReplicaVmSCSIUnitNumber());            
            // The replica lookup is null when the replica VM was not found.
            if (!((Object) vo instanceof LogicalVolume) && (replicaLookup != null)) {
                // Replica vm controller key
                result.setReplicaCtrlKey(replicaLookup.findControllerKeyForBus(state.getReplicaVmSCSIBus()));
            }
        }
        
        
        // Vmdk Block Device Type
        if (vo instanceof PhysicalVolume) {
            result.setBlockDeviceType(VimDiskInfo.BlockDeviceType.LVM_PHYSICAL);
        } else if ((Object) vo instanceof LogicalVolume) {
            result.setBlockDeviceType(VimDiskInfo.BlockDeviceType.LVM_LOGICAL);
            // Block device name is derived from the volume group name and the job id
            result.setBlockDevice(getBlockDeviceName(volumeGroup.getName(), ((LogicalVolume) (Object) vo).getLogicalVolumeName()));            
            
        } else {
            // Disk Device Type            
            result.setBlockDeviceType(VimDiskInfo.BlockDeviceType.PARTITION);
        }

        // Full vmdk file name
        if (vmdk != null) {
            result.setFullFile(vmdk.getFileName());
        } else if ((datastore != null) && (result.getFile() != null)){
            // Otherwise build the full path from the datastore name and the vmdk file
            String fullFile = VolumeOptionsHelper.formatFullVmdkPathWithDatastoreName(datastore.getName(), result.getFile());
            result.setFullFile(fullFile);
        }        
        result.setPreexistingDiskPath(vo.getPreexistingDiskPath());
        return result;
    }

    /** Builds the device mapper path of a logical volume in this job's volume group */
    @Override
    public String getBlockDeviceName(String volumeGroupName, String logicalVolumeName) {
        // Each part is escaped separately before the hyphen joins them. The job id is appended to
        // the group name, so groups of different jobs map to different devices.
        return "/dev/mapper/" + lvmEscape(volumeGroupName + "_job" + jobId) + "-" + lvmEscape(logicalVolumeName);
    }

}
