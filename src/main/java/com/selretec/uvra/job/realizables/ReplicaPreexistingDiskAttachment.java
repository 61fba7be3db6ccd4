/*
 * Attaches the job's pre-existing VMDK-backed disks to the replica VM through the VIM service.
 * build looks up the disks, registers an extended low-level state, opens a VimService and finds
 * the replica VM by its display name. It then logs each disk and adds all of them in one call,
 * retrying on VimException. On failure the state's health is set to ERROR and the exception is
 * rethrown; on success the state is removed.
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

public class ReplicaPreexistingDiskAttachment implements Realizable
{
    /**
     * All collaborators are final and set once by the constructor; jobId appears only in log text.
     */
    private final LvraDiskBuilder jobDiskBuilder;
    private final VimServiceProvider vimServiceProvider;
    private final ReplicaConfiguration replicaConfiguration;
    private final Log jobLog;
    private final RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;
    private final String jobId;

    public ReplicaPreexistingDiskAttachment(LvraDiskBuilder jobDiskBuilder, Log log,
            VimServiceProvider vimServiceProvider, ReplicaConfiguration replicaConfiguration,
            String jobId, RealizableLevelExtendedLowLevelStateProvider lowlevelProvider)
    {
        this.jobDiskBuilder = jobDiskBuilder;
        this.vimServiceProvider = vimServiceProvider;
        this.replicaConfiguration = replicaConfiguration;
        this.jobLog = log;
        this.jobId = jobId;
        this.lowlevelProvider = lowlevelProvider;
    }

    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity)
    {
        // Returns an empty, modifiable list rather than null.
        return Lists.newArrayList();
    }

    @Override
    public void build() throws Exception
    {
        final JobDisks jobDisks = jobDiskBuilder.getJobDisks();
        final List<VimDiskInfo> disksToAttach = jobDisks.getVmdkBacked(DiskOrigin.PreExisting);
        // With no pre-existing disks, build returns before any state is registered or a VimService
        // is opened, so there is nothing to clean up.
        if (disksToAttach.isEmpty()) {
            return;
        }

        // The state is added before the try so the catch below can mark that same message id with
        // ERROR health.
        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateAttachReplicaPreexistingDisk
                .toString());

        // Declared outside the try so finally can release it; if newVimService throws, null is
        // passed to releaseVimService.
        VimService vimService = null;
        try {
            vimService = vimServiceProvider.newVimService();

            final IVimVm replicaVim = vimServiceProvider.retrieveReplicaVm(vimService,
                    replicaConfiguration.getReplicaDisplayName());
            jobLog.info("Attaching pre-existing disks to " + replicaVim.getName()
                    + "'s for job " + jobId);
            for (VimDiskInfo d : disksToAttach) {
                jobLog.info("disk: " + d.getFullFile());
            }

            // The retrier repeats the attach when it throws VimException, within the limit set by
            // SOFT2MIN; no other exception type is listed for retry.
            Retry retrier = RetryFactory.build(RetryFactory.Limit.SOFT2MIN, new Class[] { VimException.class });
            retrier.run(new Callable<Object>()
            {
                @Override
                public Object call() throws Exception
                {
                    // All disks are added in one call per attempt, so a retry resends the whole
                    // list.
                    replicaVim.addVirtualDisks(disksToAttach, IVimVm.VmRole.Replica);
                    return null;
                }
            });
            jobLog.info("Finished attaching pre-existing replica disks for job " + jobId + ".");

        } catch (Exception e) {
            // Any failure, including a lookup or service error before the attach, marks the state
            // ERROR and is rethrown unchanged; the state is not removed.
            lowlevelProvider
                    .updateExtendedLowLevelStateHealth(LowLevelStateMessageId.LowLevelStateAttachReplicaPreexistingDisk.toString(),
                            Health.ERROR);
            throw e;
        } finally {
            // Runs on both the success and failure paths.
            vimServiceProvider.releaseVimService(vimService);
        }
        // Reached only when the try completed, so the state is cleared only on success.
        lowlevelProvider
                .removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateAttachReplicaPreexistingDisk
                        .toString());
    }

    @Override
    public void destroy() throws Exception
    {

    }

    @Override
    public String getBuildText()
    {
        return "attaching pre-existing replica virtual disks";
    }

    @Override
    public String getDestroyText()
    {
        return null;
    }

    @Override
    public Log getLog()
    {
        return jobLog;
    }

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
