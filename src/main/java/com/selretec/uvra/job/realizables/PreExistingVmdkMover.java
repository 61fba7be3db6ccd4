/*
 * Moves pre-existing VMDK-backed replica disks during build, using the replica VM found by its
 * display name. Each disk's datastore name and pre-existing path become a PrestagedVmdkBase key
 * mapped to its disk info. The keys go to a PrestagingHelperBase, and a retrier repeats both the
 * prestaging and the disk-configuration update on VimException within the SOFT2MIN limit. A
 * low-level state entry tracks the build: it is removed on success and left with ERROR health on
 * failure. Destroy and the state hooks do nothing.
 */
package com.selretec.uvra.job.realizables;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;
import com.selretec.utils.retry.Retry;
import com.selretec.utils.retry.RetryFactory;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.JobDisks;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.PrestagedVmdkBase;
import com.selretec.vimwrapper.PrestagingHelperBase;
import com.selretec.vimwrapper.VimDiskInfo;
import com.selretec.vimwrapper.VimException;
import com.selretec.vimwrapper.VimService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class PreExistingVmdkMover implements Realizable {

    private final LvraDiskBuilder jobDiskBuilder;
    private final VimServiceProvider vimServiceProvider;
    private final ReplicaConfiguration replicaConfiguration;
    private final DiskConfigurationProvider diskConfigurationProvider;
    private final Log jobLog;
    private final RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;
    private final String jobId;

    static {
        Log phsl = LoggingManager.getStaticLogger(PrestagingHelperBase.class);
        PrestagingHelperBase.setStaticLogger(phsl);
    }

    public PreExistingVmdkMover(LvraDiskBuilder jobDiskBuilder, Log log, VimServiceProvider vimServiceProvider, ReplicaConfiguration replicaConfiguration,
            DiskConfigurationProvider diskConfigurationProvider, String jobId, RealizableLevelExtendedLowLevelStateProvider lowlevelProvider) {
        this.jobDiskBuilder = jobDiskBuilder;
        this.vimServiceProvider = vimServiceProvider;
        this.replicaConfiguration = replicaConfiguration;
        this.diskConfigurationProvider = diskConfigurationProvider;
        this.jobLog = log;
        this.jobId = jobId;
        this.lowlevelProvider = lowlevelProvider;
    }

    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity) {
        // Returns an empty list rather than the null that the other realizables here return.
        return Lists.newArrayList();
    }

    @Override
    public void build() throws Exception {
        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateMovePreExistingDiskBuild.toString());
        // Declared outside the try so the finally block can release it; it is still null there if
        // newVimService threw.
        VimService vimService = null;

        try {
            vimService = vimServiceProvider.newVimService();
            IVimVm replicaVim = vimServiceProvider.retrieveReplicaVm(vimService, replicaConfiguration.getReplicaDisplayName());

            JobDisks jobDisks = this.jobDiskBuilder.getJobDisks();
            // Only VMDK-backed disks of PreExisting origin are moved; with none, both loops below
            // do nothing and the helper gets an empty list.
            List<VimDiskInfo> disksToMove = jobDisks.getVmdkBacked(DiskOrigin.PreExisting);

            jobLog.info("Moving " + replicaVim.getName() + "'s virtual pre-existing disks for job " + jobId);

            for (VimDiskInfo d : disksToMove) {
                jobLog.info("disk: from " + d.getPreexistingDiskPath() + " to datastore at " + d.getDatastoreUrl() + ", " + d.getVolumeName() + ", size : " + d.getSizeMB() + " MB");
            }

            // Sized for one entry per disk. The helper receives the key set as a list, and this
            // method does not read the map values again.
            Map<PrestagedVmdkBase, VimDiskInfo> mapOfPrestagedVmdkToVimDiskInfo = Maps.newHashMapWithExpectedSize(disksToMove.size());

            for (VimDiskInfo vdi : disksToMove) {
                PrestagedVmdkBase prestagedVmdk = new PrestagedVmdkBase(vdi.getDatastoreName(), vdi.getPreexistingDiskPath());
                mapOfPrestagedVmdkToVimDiskInfo.put(prestagedVmdk, vdi);
            }

            final PrestagingHelperBase prestagingHelper = new PrestagingHelperBase(replicaVim, Lists.newArrayList(mapOfPrestagedVmdkToVimDiskInfo.keySet()));
            prestagingHelper.setLogger(jobLog);
            // SOFT2MIN, with VimException as the only listed exception class: a VimException from
            // an attempt leads to a retry within that limit, and each retry repeats both the
            // prestaging and the configuration update.
            Retry retrier = RetryFactory.build(RetryFactory.Limit.SOFT2MIN, new Class<?>[] { VimException.class });
            retrier.run(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    prestagingHelper.performPrestaging();
                    List<PrestagingHelperBase.VmdkMoveRecord> moveRecords = prestagingHelper.getMoveRecords();
                    // Moved locations are written into the disk configuration only after
                    // performPrestaging returns, using the helper's move records and a clone of
                    // the job disks' datastore lookup.
                    diskConfigurationProvider.updateLocationOfMovedPreexistingDisksInVO(moveRecords, jobDisks.cloneDatastoreLookup());
                    return null;
                }
            });

            jobLog.info("Finished moving pre-existing replica disks for job " + this.jobId + ".");
        }
        catch (Exception e) {
            // On failure the state entry is kept and marked ERROR, and the same exception is
            // rethrown; the removal after the try runs only on success.
            lowlevelProvider.updateExtendedLowLevelStateHealth(LowLevelStateMessageId.LowLevelStateMovePreExistingDiskBuild.toString(), Health.ERROR);
            throw e;
        }
        finally {
            // Runs on both success and failure to release the VIM service obtained above.
            vimServiceProvider.releaseVimService(vimService);
        }

        lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateMovePreExistingDiskBuild.toString());
    }

    @Override
    public void destroy() throws Exception {
        // Nothing to do on destroy.
    }

    @Override
    public String getBuildText() {
        return "moving pre-existing replica virtual disks";
    }

    @Override
    public String getDestroyText() {
        return null;
    }

    @Override
    public Log getLog() {
        return this.jobLog;
    }

    @Override
    public void addLowLevelStateForRealizable(String extendedLowLevelState) {
        // Ignore
    }

    @Override
    public void updateLowLevelStateForRealizable(String extendedLowLevelState) {
        // Ignore
    }

    @Override
    public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {
        // Ignore
    }

}
