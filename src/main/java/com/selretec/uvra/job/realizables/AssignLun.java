/*
 * Reserves LUN numbers for the job's disks on the appliance and replica VMs, and releases the
 * appliance ones on teardown, keeping the result in the job's persisted volume state. build reads
 * a cloned VolumePersistedStateMap and passes it, with both VMs and the CreateOrPreExisting disks,
 * to LunManager.assignLuns. It then writes the map back through cloneAndSetVolumePersistedStateMap
 * and saves in every case. destroy does the same around deAllocateLunsFromAppliance. Only build
 * uses a VimService, and it releases that service in an outer finally.
 */
package com.selretec.uvra.job.realizables;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.JobDisks;
import com.selretec.uvra.job.LunManager;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.VolumePersistedStateMap;
import com.selretec.vimwrapper.VimDiskInfo;
import com.selretec.vimwrapper.VimService;

import java.util.List;

import org.apache.commons.logging.Log;

public class AssignLun implements Realizable
{
    private LunManager lunManager;
    private LvraDiskBuilder jobDiskBuilder;
    private VimServiceProvider vimServiceProvider;
    private ReplicaConfiguration replicaConfiguration;
    private Log jobLog;
    private JobPersistentProvider jobPersistentProvider;

    public AssignLun(LunManager lunManager, LvraDiskBuilder jobDiskBuilder, Log log, VimServiceProvider vimServiceProvider, ReplicaConfiguration replicaConfiguration, JobPersistentProvider jobPersistentProvider)
    {
        this.lunManager = lunManager;
        this.jobDiskBuilder = jobDiskBuilder;
        this.vimServiceProvider = vimServiceProvider;
        this.replicaConfiguration = replicaConfiguration;
        this.jobLog = log;
        this.jobPersistentProvider = jobPersistentProvider;
    }

    public List<Verifier> getVerifiers(VerificationActivity activity)
    {
        return Lists.newArrayList();
    }

    public void build() throws Exception
    {
        VimService vimService = null;
        try
        {
            vimService = vimServiceProvider.newVimService();
            try
            {
                JobDisks jobDisks = jobDiskBuilder.getJobDisks();
                List<VimDiskInfo> vimDiskInfos = jobDisks.getVmdkBacked(DiskOrigin.CreateOrPreExisting);

                // Guava's checkState throws IllegalStateException on a null list; because it is
                // inside the inner try, that exception is logged and rethrown, and save still
                // runs.
                Preconditions.checkState(vimDiskInfos != null, "vimDiskInfos cannot be null");
                jobLog.info("Allocating lun numbers");
                VolumePersistedStateMap volumePersistedStateMap = jobPersistentProvider.getClonedVolumePersistedStateMap();
                // Both VMs are looked up on the same VimService; the replica is found by the
                // display name from the replica configuration.
                lunManager.assignLuns(volumePersistedStateMap, vimServiceProvider.retrieveApplianceVm(vimService), vimServiceProvider.retrieveReplicaVm(vimService, replicaConfiguration.getReplicaDisplayName()), vimDiskInfos, jobLog);
                // Reached only if assignLuns returns normally; on failure the cloned map is not
                // written back, but save in the finally still runs.
                jobPersistentProvider.cloneAndSetVolumePersistedStateMap(volumePersistedStateMap);
            }
            catch (Exception e)
            {
                jobLog.error("Error in allocating lun numbers: " + e.getMessage());
                throw e;
            }
            finally
            {
                jobPersistentProvider.save();
            }
        }
        finally
        {
            vimServiceProvider.releaseVimService(vimService);
        }
    }

    /**
     * Errors from reading the map or deallocating are logged and swallowed, so teardown continues
     * to the write-back and save.
     */
    public void destroy() throws Exception
    {
        VolumePersistedStateMap volumePersistedStateMap = null;
        try
        {
            volumePersistedStateMap = jobPersistentProvider.getClonedVolumePersistedStateMap();
            jobLog.info("Deallocating appliance lun numbers");
            lunManager.deAllocateLunsFromAppliance(volumePersistedStateMap, jobLog);
        }
        catch (Exception e)
        {
            jobLog.error("Error in destroying lun numbers: " + e.getMessage());
        }
        finally
        {
            // If getClonedVolumePersistedStateMap threw, this passes null; otherwise it stores the
            // map as left by deAllocateLunsFromAppliance.
            jobPersistentProvider.cloneAndSetVolumePersistedStateMap(volumePersistedStateMap);
            jobPersistentProvider.save();
        }
    }

    public String getBuildText()
    {
        return "assigning LUNs";
    }

    public String getDestroyText()
    {
        return null;
    }

    public LunManager getlunManager()
    {
        return lunManager;
    }

    public Log getLog()
    {
        return jobLog;
    }

    /**
     * The low-level state hooks are empty; this class records no low-level state of its own.
     */
    @Override
    public void addLowLevelStateForRealizable(String extendedLowLevelState)
    {

    }

    @Override
    public void updateLowLevelStateForRealizable(String extendedLowLevelState)
    {

    }

    @Override
    public void updateLowLevelStateForRealizableInError(String extendedLowLevelState)
    {

    }
}
