/*
 * Creates the replica VM's new VMDK-backed disks as a build step that has no undo. build records a
 * low-level state entry, takes a VimService, looks up the replica VM by display name and selects
 * only the disks of origin Create. An empty selection is just logged. Otherwise build logs each
 * disk and calls createVirtualDisks under a Retry. Any exception marks the entry ERROR and is
 * rethrown, leaving the entry in place; on success the entry is removed after the service is
 * released.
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

public class CreateDisks implements Realizable
{
    private LvraDiskBuilder jobDiskBuilder;
    private VimServiceProvider vimServiceProvider;
    private ReplicaConfiguration replicaConfiguration;
    private Log jobLog;
    private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;
    private String jobId;

    public CreateDisks(LvraDiskBuilder jobDiskBuilder, Log log, VimServiceProvider vimServiceProvider, ReplicaConfiguration replicaConfiguration, String jobId, RealizableLevelExtendedLowLevelStateProvider lowlevelProvider)
    {
        this.jobDiskBuilder = jobDiskBuilder;
        this.vimServiceProvider = vimServiceProvider;
        this.replicaConfiguration = replicaConfiguration;
        this.jobLog = log;
        this.jobId = jobId;
        this.lowlevelProvider = lowlevelProvider;
    }

    public List<Verifier> getVerifiers(VerificationActivity activity)
    {
        return Lists.newArrayList();
    }

    public void build() throws Exception
    {

        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateCreateDiskBuild.toString());
        VimService vimService = null;
        try
        {
            vimService = vimServiceProvider.newVimService();
            final IVimVm replicaVim = vimServiceProvider.retrieveReplicaVm(vimService, replicaConfiguration.getReplicaDisplayName());

            JobDisks jobDisks = jobDiskBuilder.getJobDisks();
            // Origin Create excludes pre-existing disks, which ApplianceDisks and AssignLun still
            // include through CreateOrPreExisting.
            final List<VimDiskInfo> disksToCreate = jobDisks.getVmdkBacked(DiskOrigin.Create);

            if (disksToCreate.isEmpty())
            {
                // The replica VM is looked up before this check, so that lookup runs even when no
                // disk needs creating.
                jobLog.info("No disks need to be created for " + replicaVim.getName() + " for job " + jobId);
            }
            else
            {
                jobLog.info("Creating " + replicaVim.getName() + "'s virtual disks for job " + jobId);
                for (VimDiskInfo d : disksToCreate)
                {
                    // Writes one log line per disk, with its file, datastore URL, volume name and
                    // size in MB, before any creation attempt.
                    jobLog.info("disk: " + d.getFile() + ", " + d.getDatastoreUrl() + ", " + d.getVolumeName() + ", size : " + d.getSizeMB() + " MB");
                }
                // The Retry is built with the SOFT2MIN limit and VimException as its exception
                // class; each attempt passes the whole list to createVirtualDisks again.
                Retry retrier = RetryFactory.build(RetryFactory.Limit.SOFT2MIN, new Class[]{VimException.class});
                retrier.run(new Callable<Object>()
                {
                    public Object call() throws Exception
                    {
                        replicaVim.createVirtualDisks(disksToCreate);
                        return null;
                    }
                });

                jobLog.info("Finished creating replica disks for job " + jobId + ".");
            }
        }
        catch (Exception e)
        {
            // This catch covers failures from newVimService and the VM lookup as well as from
            // creation, so each of them marks the entry ERROR.
            lowlevelProvider.updateExtendedLowLevelStateHealth(LowLevelStateMessageId.LowLevelStateCreateDiskBuild.toString(), Health.ERROR);
            throw e;
        }
        finally
        {
            // Runs even if newVimService threw, with vimService still null.
            vimServiceProvider.releaseVimService(vimService);
        }

        lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateCreateDiskBuild.toString());
    }

    /**
     * Does nothing, so disks made by build are left in place when this step is destroyed.
     */
    public void destroy() throws Exception
    {
    }

    public String getBuildText()
    {
        return "creating replica virtual disks";
    }

    public String getDestroyText()
    {
        return null;
    }

    public Log getLog()
    {
        return jobLog;
    }

    /**
     * The hooks are empty; state goes through lowlevelProvider instead.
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
