/*
 * Declares the disk and LVM operations a job step can call. These cover finding block devices,
 * detaching replica disks from the appliance, rescanning SCSI buses, clearing the appliance LVM
 * cache, renaming and deactivating volume groups, and rebuilding a sysprep image. Most methods
 * take the job's Log, and most are declared to throw Exception.
 */
package com.selretec.uvra.job.atomicoperations;

import com.selretec.common.utils.Lvm;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.CheckAttachedDisksCommandType;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.sysprep.api.JobContext;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimDiskInfo;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;

public interface IAtomicDiskOperations
{
    public void discoverBlockDevices(CheckAttachedDisksCommandType commandType, List<VimDiskInfo> disks, Log jobLog, CheckAttachedDisksBuilder builderNewDisksFromSource) throws Exception;

    public void detachReplicaDrivesFromAppliance(List<VimDiskInfo> disks, VimServiceProvider vimServiceProvider, ReplicaConfiguration replicaConfiguration, LvraDiskBuilder jobDisks, Log jobLog, CheckAttachedDisksBuilder disksFinder) throws Exception;
    public void detachDisksFromApplianceIfAttached(List<VimDiskInfo> disks, IVimVm appliance, Log jobLog, CheckAttachedDisksBuilder disksFinder) throws Exception;

    public void rescanScsiBusses() throws Exception;

    public void cleanUpApplianceLvmCache(DiskConfigurationProvider disks, Log jobLog) throws Exception;
    /**
     * Both rename methods receive the Lvm utility, the job id and the JobPersistentProvider, in
     * different parameter orders.
     */
    public void renameVolumeGroupsToIncludeJobId(Lvm util, List<VolumeGroup> vgList, List<VimDiskInfo> replica, String jobId, Log jobLog, JobPersistentProvider jobPersistentProvider) throws Exception;
    public void renameVolumeGroupsToMatchSource(Collection<VolumeGroup> vgList, JobContext jobContext, String jobId, Log jobLog, DiskConfigurationProvider disks, Lvm util, JobPersistentProvider jobPersistentProvider) throws Exception;

    /**
     * Takes only the job id and declares no checked exception, unlike the rename methods that also
     * take an Lvm.
     */
    public String computeVolumeGroupNameSuffix(String jobId);

    /**
     * Declares no checked exception, so an implementation must handle checked LVM failures itself
     * rather than pass them to the caller.
     */
    public void deactivateVolumeGroups(List<String> ringMemberVgs, Log jobLog, Lvm util);

    /**
     * The only checked exception it may throw is InterruptedException.
     */
    public void doSysprepImageRebuild(JobContext jobContext) throws InterruptedException;
}
