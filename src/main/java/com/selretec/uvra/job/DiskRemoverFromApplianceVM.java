/*
 * Detaches replica disks from an appliance VM, and can check afterwards that none of them remain.
 * Both paths turn a list of vmdk file names into a multimap from name to appliance virtual disk
 * through getAndValidateDiskMap. That method reports mismatches only as log warnings and never
 * fails on them.
 */
package com.selretec.uvra.job;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimDiskInfo;
import com.selretec.vimwrapper.VimVmdkProperties;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

import vim25.VirtualDisk;

public class DiskRemoverFromApplianceVM {

	public static void detachApplianceDisks(IVimVm applianceVm, List<VimDiskInfo> attachedDiskInfos, Log jobLog) throws Exception {
	    // The names are the full file paths of the disks that were attached.
	    List<String> vmdkFilenames = Lists.newArrayListWithCapacity(attachedDiskInfos.size());

	    for (VimDiskInfo attachInfo : attachedDiskInfos) {
	        vmdkFilenames.add(attachInfo.getFullFile());
	    }

	    Multimap<String, VirtualDisk> disksToDetach = getAndValidateDiskMap(applianceVm, vmdkFilenames, true, "Cannot find virtual disk to detach from appliance: ", jobLog);

	    // All disks found for the listed names are detached in one call.
	    applianceVm.detachVirtualDisks(disksToDetach.values());
	}

	public static void verifyDetach(IVimVm applianceVm, IVimVm replicaVm, Log jobLog) throws Exception {
        // The names checked are the replica VM's own vmdks, not the earlier attach list.
        List<VimVmdkProperties> vmdks = replicaVm.retrieveVimVmdkProperties();

        List<String> replicaVmdkFilenames = Lists.newArrayListWithCapacity(vmdks.size());

        for (VimVmdkProperties vmdk : vmdks) {
            replicaVmdkFilenames.add(vmdk.getFileName());
        }
        
        getAndValidateDiskMap(applianceVm, replicaVmdkFilenames, false, "Failed to detach replica vmdk from appliance!: " , jobLog);
	}

	/**
	 * With expectAttached true, each name that has a disk is logged as being detached and each
	 * name without one gets a warning. With false, any name that still has a disk gets a warning.
	 * The map is returned unchanged either way, and a null flag throws NullPointerException on
	 * unboxing.
	 */
	public static Multimap<String, VirtualDisk> getAndValidateDiskMap(IVimVm applianceVm, List<String> replicaVmdkFilenames, Boolean expectAttached, String message, Log jobLog) throws Exception {
	    Multimap<String, VirtualDisk> applianceDisks = applianceVm.retrieveVirtualDisksByVmdkFileName(replicaVmdkFilenames);

	    for (Map.Entry<String, VirtualDisk> entry : applianceDisks.entries()) {
	        if (expectAttached) {
	            if (null != entry.getValue()) {
	                jobLog.info("Detaching " + entry.getKey());
	            } else {
	                jobLog.warn(message + entry.getKey());
	            }
	        } else { // expect disk to be detached
	            if (null != entry.getValue()) {
	                jobLog.warn(message + entry.getKey());
	            }
	        }
	    }
	    return applianceDisks;
	}

}
