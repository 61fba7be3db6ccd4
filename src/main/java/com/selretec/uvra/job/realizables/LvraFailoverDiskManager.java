/*
 * Runs the failover disk sequence during destroy, in the order the block comment below lists. It
 * collects the created or pre-existing partitions and volume groups, reads the job context, and
 * hands one callback to the atomic disk operations service, which supplies the
 * IAtomicDiskOperations instance the steps run against. The steps run in a fixed order, and the
 * first step that throws ends the sequence. Build, verification and the low-level state hooks do
 * nothing. The only shared state is the injected collaborators held in final fields.
 */
package com.selretec.uvra.job.realizables;

import com.google.common.base.Throwables;
import com.selretec.common.utils.Lvm;
import com.selretec.job.serviceproviders.DiskConfigurationProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.ReplicaConfiguration;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.CheckAttachedDisksBuilder;
import com.selretec.uvra.job.CheckAttachedDisksCommandType;
import com.selretec.uvra.job.DiskOrigin;
import com.selretec.uvra.job.JobDisks;
import com.selretec.uvra.job.LvraDiskBuilder;
import com.selretec.uvra.job.atomicoperations.AtomicDiskOperationsService;
import com.selretec.uvra.job.atomicoperations.IAtomicDiskOperations;
import com.selretec.uvra.job.atomicoperations.RunWithResource;
import com.selretec.uvra.sysprep.api.JobContext;
import com.selretec.vimwrapper.VimDiskInfo;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;

/* 
 * Atomic operations that are performed by this class:
 *     1. Discover block devices
 *     2. Rename volume groups to match source
 *     3. Rebuild image
 *     4. Deactivate Volume Groups 
 *     5. Detach disks from appliance 
 *     6. Clean up lvm cache.
 * 
 */
public class LvraFailoverDiskManager implements Realizable {

    /**
     * Executes the callback that destroy builds; destroy only describes the work and this service
     * runs it.
     */
    private final AtomicDiskOperationsService atomicDiskOperationService;
    private final JobContextBuilder jContextBuilder;
    private final String jobId;
    private final Log jobLog;
    private final DiskConfigurationProvider diskConfigurationProvider;
    private final VimServiceProvider vimServiceProvider;
    private final ReplicaConfiguration replicaConfiguration;
    private final LvraDiskBuilder jobDiskBuilder;
    private final CheckAttachedDisksBuilder checkAttachBuilder;
    private final Lvm lvm;
    private final JobPersistentProvider jobPersistentProvider;

    public LvraFailoverDiskManager(AtomicDiskOperationsService atomicDiskOperationService, JobContextBuilder jContextBuilder, String jobId, Log jobLog, DiskConfigurationProvider diskConfigurationProvider,
            VimServiceProvider vimServiceProvider, ReplicaConfiguration replicaConfiguration, LvraDiskBuilder jobDiskBuilder, CheckAttachedDisksBuilder checkAttachBuilder, Lvm lvm,
            JobPersistentProvider jobPersitentProvider) {

        this.atomicDiskOperationService = atomicDiskOperationService;
        this.jContextBuilder = jContextBuilder;
        this.jobId = jobId;
        this.jobLog = jobLog;
        this.diskConfigurationProvider = diskConfigurationProvider;
        this.vimServiceProvider = vimServiceProvider;
        this.replicaConfiguration = replicaConfiguration;
        this.jobDiskBuilder = jobDiskBuilder;
        this.checkAttachBuilder = checkAttachBuilder;
        this.lvm = lvm;
        this.jobPersistentProvider = jobPersitentProvider;

    }

    @Override
    public void build() throws Exception {
        // Nothing to do on build.
    }

    @Override
    public void destroy() throws Exception {
        // Disks, volume groups and the job context are read once, before the callback exists, so
        // every step inside it works on the same snapshot; the captured ones are final so the
        // anonymous class can use them.
        JobDisks jobDisks = jobDiskBuilder.getJobDisks();
        final List<VimDiskInfo> physicalDisks = jobDisks.getPartitions(DiskOrigin.CreateOrPreExisting);

        final List<VolumeGroup> volumeGroups = diskConfigurationProvider.getVolumeGroups(DiskOrigin.CreateOrPreExisting);

        final JobContext jobContext = jContextBuilder.getJobContext();

        // The block of disk operations below is handed to the atomic disk operations service, which runs it as a single atomic unit.
        RunWithResource<IAtomicDiskOperations> workWithDisks = new RunWithResource<IAtomicDiskOperations>() {

            @Override
            public void runWithResource(IAtomicDiskOperations atomicDiskOperations) {

                jobLog.info("Failover is commencing a series of disk operations performed atomically.");

                // The following code block wraps any exceptions in runtime exceptions.
                try {

                    jobLog.info("Failover is discovering block devices corresponding to the physical disks.");
                    // Uses the retry-until-attached-and-readable check mode over the partitions
                    // gathered above, so the steps after it start only once discovery returns.
                    atomicDiskOperations.discoverBlockDevices(CheckAttachedDisksCommandType.RetryUntilAllDisksAreAttachedToApplianceAndReadable, physicalDisks, jobLog, checkAttachBuilder);
                    jobLog.info("Failover finished discovering block devices corresponding to the physical disks.");

                    jobLog.info("Failover is renaming volume groups to match what is used on the source.");
                    // Volume group names are changed to the source's names before the image
                    // rebuild, so the rebuild runs against source-named groups.
                    atomicDiskOperations
                            .renameVolumeGroupsToMatchSource(volumeGroups, jobContext, jobId, jobLog, diskConfigurationProvider, lvm, jobPersistentProvider);
                    jobLog.info("Failover finished renaming volume groups to match what is used on the source.");

                    jobLog.info("Failover is rebuilding the source image.");
                    atomicDiskOperations.doSysprepImageRebuild(jobContext);
                    jobLog.info("Failover finished rebuilding the source image.");

                    jobLog.info("Failover is deactivating the Volume Groups.");
                    // Deactivation takes its list from the persistent provider, not from the
                    // volumeGroups snapshot, and reads it at this point, after the rename step has
                    // run.
                    atomicDiskOperations.deactivateVolumeGroups(jobPersistentProvider.getVolumeGroup(), jobLog, lvm);
                    jobLog.info("Failover finished deactivating the Volume Groups.");

                    jobLog.info("Failover is detaching replica drives from appliance.");
                    // Detaching comes after deactivation, so the groups on these disks have
                    // already been deactivated when the disks leave the appliance.
                    atomicDiskOperations.detachReplicaDrivesFromAppliance(physicalDisks, vimServiceProvider, replicaConfiguration, jobDiskBuilder, jobLog, checkAttachBuilder);
                    jobLog.info("Failover finished detaching replica drives from appliance.");

                    jobLog.info("Failover is cleaning up the lvm cache on appliance.");
                    atomicDiskOperations.cleanUpApplianceLvmCache(diskConfigurationProvider, jobLog);
                    jobLog.info("Failover finished cleaning up the lvm cache on appliance.");

                } catch (Exception e) {
                    // runWithResource declares no checked exceptions, so Throwables.propagate
                    // rethrows runtime exceptions and errors unchanged and wraps checked ones in a
                    // RuntimeException.
                    throw Throwables.propagate(e);
                } finally {
                    // This runs on success and failure alike, so this log line alone does not mean
                    // the steps succeeded.
                    jobLog.info("Failover finished the atomic disk operations.");
                }

            }
        };

        // Nothing runs until this call; a failing step leaves the callback as a RuntimeException,
        // and what reaches the caller depends on this service.
        atomicDiskOperationService.doAtomicallywithAtomicDiskOperations(workWithDisks);
    }

    /** Not doing verification */
    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity) {
        return null;
    }

    /** Not doing prep for build */
    @Override
    public String getBuildText() {
        return null;
    }

    @Override
    public String getDestroyText() {
        // Text for the destroy phase; the build text is null because build does nothing.
        return "Performing Volume Group related processing";
    }

    @Override
    public Log getLog() {
        return jobLog;
    }

    /**
     * The three state hooks are no-ops; this class reports progress only through jobLog.
     */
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
