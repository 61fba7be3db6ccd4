/*
 * Attaches the job's replica virtual disks to the appliance VM as a build step that has no undo.
 * build records a low-level state entry and calls attachReplicaDisksToAppliance. On success it
 * removes the entry; on failure it marks the entry's health ERROR and rethrows, so the entry stays
 * recorded. The attach step takes a fresh VimService from the provider, looks up the appliance VM
 * and the disks of origin CreateOrPreExisting, and releases the service whatever the outcome.
 */
package com.selretec.uvra.job.realizables;

import com.google.common.collect.Lists;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.retry.Retry;
import com.selretec.utils.retry.RetryFactory;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.JobDisks;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimDiskInfo;
import com.selretec.vimwrapper.VimException;
import com.selretec.vimwrapper.VimService;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class ApplianceDisks implements Realizable
{
    private LvraDiskBuilder jobDiskBuilder;
    private VimServiceProvider vimServiceProvider;
    private Log jobLog;
    private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;

    public ApplianceDisks(LvraDiskBuilder jobDiskBuilder, Log log, VimServiceProvider vimServiceProvider, ReplicaConfiguration replicaConfiguration, RealizableLevelExtendedLowLevelStateProvider lowlevelProvider)
    {
        this.jobDiskBuilder = jobDiskBuilder;
        this.vimServiceProvider = vimServiceProvider;
        this.jobLog = log;
        this.lowlevelProvider = lowlevelProvider;
    }

    public void build() throws Exception
    {
        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateApplianceAttachBuild.toString());
        try
        {
            attachReplicaDisksToAppliance();
        }
        catch (Exception e)
        {
            lowlevelProvider.updateExtendedLowLevelStateHealth(LowLevelStateMessageId.LowLevelStateApplianceAttachBuild.toString(), Health.ERROR);
            throw e;
        }
        lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateApplianceAttachBuild.toString());
    }

    /**
     * Returns the list it tried to attach, but build ignores the returned value.
     */
    private List<VimDiskInfo> attachReplicaDisksToAppliance() throws Exception
    {
        VimService vimService = null;
        try
        {
            vimService = vimServiceProvider.newVimService();
            final IVimVm applianceVm = vimServiceProvider.retrieveApplianceVm(vimService);

            JobDisks jobDisks = jobDiskBuilder.getJobDisks();
            // Includes both newly created and pre-existing disks, unlike CreateDisks, which
            // selects DiskOrigin.Create only.
            final List<VimDiskInfo> attaches = jobDisks.getVmdkBacked(DiskOrigin.CreateOrPreExisting);

            // The add runs inside a Retry built with the SOFT2MIN limit and VimException as its
            // exception class; a repeated attempt repeats both the log line and the add.
            Retry retrier = RetryFactory.build(RetryFactory.Limit.SOFT2MIN, new Class[]{VimException.class});
            retrier.run(new Callable<Object>()
            {
                public Object call() throws Exception
                {
                    // Logged before the empty check, so an empty list still reports adding 0
                    // virtual disk(s).
                    jobLog.info("Adding " + attaches.size() + " virtual disk(s).");

                    // With no disks, the VIM call is skipped and the empty list is returned.
                    if (!attaches.isEmpty())
                    {
                        applianceVm.addVirtualDisks(attaches, IVimVm.VmRole.Appliance);
                    }
                    return null;
                }
            });
            return attaches;
        }
        finally
        {
            // Runs even when newVimService threw, in which case vimService is still null here.
            vimServiceProvider.releaseVimService(vimService);
        }
    }

    public void destroy() throws Exception
    {
        // A call to this function indicates an error in a state machine.
    }

    public List<Verifier> getVerifiers(VerificationActivity activity)
    {
        return Lists.newArrayList();
    }

    public String getBuildText()
    {
        return "attaching replica disks to appliance";
    }

    public String getDestroyText()
    {
        return "detaching replica disks from appliance -- invalid call";
    }

    public Log getLog()
    {
        return jobLog;
    }

    /**
     * The three Realizable low-level hooks are empty; this class reports its state through
     * lowlevelProvider in build instead.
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
