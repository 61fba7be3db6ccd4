/*
 * Applies an edit to a full-server job. onBeforeDoRun saves the job. setupRealizables then
 * compares the stored job options with the requested ones and queues realizables on the sequencer.
 * Every edit queues an options update, and a rename is added when the name changed. Engine-side
 * work is added only when the source reports the connection: either a live update for compression,
 * bandwidth, mirror or orphan changes, or a full teardown and rebuild when physical rules changed.
 * A rebuild deletes connections before their repsets, then createConnection builds repsets before
 * connections from merged system-state and user rules, and adds the reverse pair when a backup
 * connection is enabled.
 */
package com.selretec.fullserver.job.states;

import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.google.common.collect.Lists;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.SortedPhysicalRuleSet;
import com.selretec.fullserver.domain.FullServerDaoImpl;
import com.selretec.fullserver.domain.FullServerSourceProbeHandler;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.realizables.FullServerRepset;
import com.selretec.fullserver.realizables.FullServerReverseRepset;
import com.selretec.fullserver.realizables.FullServerSourceToTargetConn;
import com.selretec.job.IJob;
import com.selretec.job.domain.Event;
import com.selretec.job.domain.EventTuple;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.realizables.CheckableRealizable;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.realizables.RenameJob;
import com.selretec.uvra.job.realizables.ReservedAddressManipulator;
import com.selretec.uvra.job.realizables.TargetToSourceConnectionForReverse;
import com.selretec.uvra.job.realizables.UpdateEngineConnection;
import com.selretec.uvra.job.realizables.UpdateJobOptions;
import com.selretec.uvra.job.states.RealizableWorkState;
import com.selretec.uvra.util.ContractDiffUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPathTransformation;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.InclusionMode;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.RecursionMode;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core.Volume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.SystemStateOptions;

public class Editing extends RealizableWorkState {

    /**
     * Requested options; they are diffed against the job's current options and handed to
     * UpdateJobOptions, and the new name is taken from them for RenameJob.
     */
    private JobOptions newJobOptions;
    /**
     * One diff per state instance. findDifferences must run before any isDifferent call, which
     * answers by dotted property path.
     */
    private ContractDiffUtility<JobOptions> diffUtility = new ContractDiffUtility<JobOptions>();

    public Editing(FullServerJob fullServerJob, JobOptions newJobOptions, JobStateBase successTransition, JobStateBase failTransition) {
        super(fullServerJob, successTransition, failTransition);
        this.newJobOptions = newJobOptions;
    }

    @Override
    public void onBeforeDoRun() {
        // Saves the job before the run. Any persistence failure is rethrown unchecked by
        // persistJobOptions.
        persistJobOptions();
    }

    @Override
    public String getMessageRunException() {
        // Message text used when the run fails, identifying the job by its id.
        return "Error in editing job " + getJob().getId();
    }

    @Override
    protected void setupRealizables(IJob genericJob) {

        // The realizables read from this cast parameter, while the diff baseline below is read
        // through getJob().
        FullServerJob job = (FullServerJob) genericJob;
        newJobOptions.setName(newJobOptions.getName());
        // What has changed?
        diffUtility.findDifferences(((FullServerJob) getJob()).getInfo().getJobOptions(), newJobOptions);

        boolean connectionNeedsRebuild = false; // True if repset/connection destroy/create required.
        // Each flag is the diff's answer for one dotted JobOptions property path. Only these paths
        // decide which realizables are queued below.
        boolean jobNameChanged = diffUtility.isDifferent("name");
        boolean compressionLevelSettingsChanged = diffUtility.isDifferent("coreConnectionoptions.connectionStartParameters.compressionLevel");
        boolean bandwidthOptionsChanged = diffUtility.isDifferent("bandwidthOptions");
        boolean mirrorOptionsChanged = diffUtility.isDifferent("coreConnectionOptions.ConnectionStartParameters.MirrorParameters");
        boolean orphanOptionsChanged = diffUtility.isDifferent("coreConnectionOptions.ConnectionStartParameters.Schedule.Orphans");
        boolean physicalRuleChanged = diffUtility.isDifferent("workload.physicalRules");
        boolean networkMappingChanged = diffUtility.isDifferent("systemStateOptions.nicMappings");
        boolean wanfailoverOptionChanged = diffUtility.isDifferent("systemStateOptions.isWanFailover");

        // Logging only: old rules come from the job info and new rules from the request, each
        // shown with path, inclusion and recursion.
        if (physicalRuleChanged) {
            for (PhysicalRule oldPhysicalRule : job.getJobInfo().getOptions().getWorkload().getPhysicalRules().getPhysicalRule()) {
                log.info("Old Rule : " + oldPhysicalRule.getPath() + " Inclusion : " + oldPhysicalRule.getInclusion().toString() + " Recursion : " + oldPhysicalRule.getRecursion().toString());
            }
            for (PhysicalRule newPhysicalRule : newJobOptions.getWorkload().getPhysicalRules().getPhysicalRule()) {
                log.info("New Rule : " + newPhysicalRule.getPath() + " Inclusion : " + newPhysicalRule.getInclusion().toString() + " Recursion : " + newPhysicalRule.getRecursion().toString());
            }
        }

        // Command the connection changes (name etc.)
        // The bandwidth changes are triggered at the engine level.
        Realizable updateJobOptions = new UpdateJobOptions(job.getInfo().getJobOptions(),
                newJobOptions, job.getJobLog(), jobNameChanged, compressionLevelSettingsChanged, bandwidthOptionsChanged, mirrorOptionsChanged,
                orphanOptionsChanged, false, wanfailoverOptionChanged, false, physicalRuleChanged, networkMappingChanged);
        // Queued first on every edit, whatever changed, carrying all change flags. Two positional
        // flags are always passed as false here.
        getSequencer().build(updateJobOptions);

        // Rename is queued after the options update and uses the new name plus a persistence
        // provider for this job.
        if (jobNameChanged) {
            JobPersistentProvider jpp = new JobPersistentProvider(job);
            Realizable renameJob = new RenameJob(newJobOptions.getName(), job.getJobLog(), jpp);
            getSequencer().build(renameJob);
        }

        // A physical rule change is handled only by deleting and recreating the repset and
        // connection, never by a live engine update.
        if (physicalRuleChanged) {
            connectionNeedsRebuild = true;
        }

        // for the UpdateEngineConnection realizable
        boolean needsUpdateEngineConnection = false;
        // Only these four settings go through UpdateEngineConnection. Name, network mapping and
        // WAN failover changes reach only UpdateJobOptions.
        if (compressionLevelSettingsChanged
                || bandwidthOptionsChanged
                || mirrorOptionsChanged
                || orphanOptionsChanged) {
            needsUpdateEngineConnection = true;
        }

        // Engine-side changes are only made when the source reports the connection.
        EventTuple sourceEventTuple = FullServerSourceProbeHandler.checkSourceConnectionStatus(job);

        // Any other probe event leaves only the options update and rename queued. Rebuild takes
        // precedence: when rules changed, no engine update is queued even if the four settings
        // also changed.
        if (sourceEventTuple.event == Event.ConnectionInfoSuccessful) {
            if (connectionNeedsRebuild) {
                reCreateConnectionAfterDeletion(job);
            } else {
                if (needsUpdateEngineConnection) {

                    try {
                        CoreEngine srcCoreEngine = job.getSourceCoreEngine();
                        JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
                        // The persisted connection guid identifies the existing engine connection
                        // to update in place.
                        ConnectionIdentifiers ci = jobPersistentProvider.getConnectionIdentifiers();
                        UpdateEngineConnection updateEngineConnection = new UpdateEngineConnection(
                                ci.getConnectionGuid(), job.getInfo().getJobOptions(),
                                srcCoreEngine, log,
                                compressionLevelSettingsChanged,
                                bandwidthOptionsChanged,
                                mirrorOptionsChanged,
                                orphanOptionsChanged);
                        getSequencer().build(updateEngineConnection);
                    } catch (Exception e) {
                        // Any failure getting the engine, the identifiers or the realizable aborts
                        // setup through an unchecked exception wrapping the cause.
                        log.error("Unable to get the job connection guid");
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Queues deletion of the current forward repset and connection, plus the reverse pair when a
     * backup connection is enabled, then calls createConnection to queue their replacements.
     * Providers are built the same way as in createConnection, so deletions address the same
     * engines.
     */
    private void reCreateConnectionAfterDeletion(FullServerJob fullServerJob) {

        fullServerJob.getJobLog().info("edit job needs the connection to be rebuilt");
        RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(
                this.getLowLevelStates());
        JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(fullServerJob);
        CoreEngineProvider coreEngineProvider;

        // With a backup connection, the engine provider uses the reserved source and target
        // addresses. Otherwise it uses the job's source address and the configured target address.
        if (fullServerJob.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()) {
            coreEngineProvider = new CoreEngineProvider(fullServerJob.getDao().getServiceGateway(), fullServerJob.getDao().getLocalCoreEngine(), fullServerJob.getId(),
                    fullServerJob.getJobInfo().getOptions().getSystemStateOptions().getSourceReservedAddress(), fullServerJob.getJobInfo().getOptions()
                            .getSystemStateOptions().getTargetReservedAddress());
        } else {
            coreEngineProvider = new CoreEngineProvider(fullServerJob.getDao().getServiceGateway(), fullServerJob.getDao().getLocalCoreEngine(), fullServerJob.getId(), fullServerJob
                    .getInfo().getSourceAddress(), fullServerJob.getInfo().getJobOptions().getCoreConnectionOptions().getTargetAddress());
        }

        // Described from the job's current physical rules. This instance is only passed to delete.
        Realizable repsetRealizable = new FullServerRepset(fullServerJob.getJobLog(), fullServerJob.getId(), jobPersistentProvider, coreEngineProvider, fullServerJob.getInfo()
                .getJobOptions().getWorkload().getPhysicalRules(), fullServerJob.getInfo().getJobType(), realizableLowLevelprovider);

        JobConnectionProvider jobConnectionProvider = new JobConnectionProvider(coreEngineProvider);
        CheckableRealizable connectionRealizable;
        
        // Backup case targets the appliance address and passes the target reserved address;
        // otherwise the configured target is used. No transform paths are passed for deletion.
        if (fullServerJob.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()) {
            connectionRealizable = new FullServerSourceToTargetConn(fullServerJob.getJobLog(), fullServerJob.getInfo().getApplianceAddress(), fullServerJob.getInfo().getSourceAddress(), fullServerJob
                    .getInfo().getJobOptions().getClusterOptions(), fullServerJob.getInfo().getConnectionStartParameters(), coreEngineProvider, jobPersistentProvider, fullServerJob.getInfo().getJobOptions().getBandwidthOptions().getMode(), fullServerJob.getInfo().getJobOptions()
                    .getBandwidthOptions().getLimit(), realizableLowLevelprovider, fullServerJob.getInfo().getJobOptions().getSystemStateOptions().getTargetReservedAddress(), null,
                    jobConnectionProvider, fullServerJob.getInfo().getJobType());
        } else {
            connectionRealizable = new FullServerSourceToTargetConn(fullServerJob.getJobLog(), fullServerJob.getInfo().getJobOptions().getCoreConnectionOptions().getTargetAddress(), fullServerJob
                    .getInfo().getSourceAddress(), fullServerJob.getInfo().getJobOptions().getClusterOptions(), fullServerJob.getInfo().getConnectionStartParameters(), coreEngineProvider,
                    jobPersistentProvider, fullServerJob.getInfo().getJobOptions().getBandwidthOptions().getMode(), fullServerJob.getInfo().getJobOptions().getBandwidthOptions().getLimit(),
                    realizableLowLevelprovider, null, null, jobConnectionProvider, fullServerJob.getInfo().getJobType());
        }

        Realizable reverseRepsetRealiable = null;
        CheckableRealizable reverseConnectionDestroyer = null;
        
        // The reverse pair exists only with a backup connection. It is described with the SSM
        // repset rules and the backup repset name, then deleted.
        if (fullServerJob.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()) {
            reverseRepsetRealiable = new FullServerReverseRepset(
                    coreEngineProvider,
                    fullServerJob.getDao().getSSMModule().getRepsetRules(fullServerJob.getJobLog()),
                    jobPersistentProvider,
                    fullServerJob.getJobLog(),
                    fullServerJob.getInfo().getJobType(),
                    fullServerJob.getId(),
                    realizableLowLevelprovider,
                    fullServerJob.getBackupRepsetName());

            reverseConnectionDestroyer = new TargetToSourceConnectionForReverse(fullServerJob.getJobLog(),
                    fullServerJob.getInfo().getJobOptions().getSystemStateOptions().getSourceReservedAddress(), fullServerJob.getInfo().getJobOptions().getSystemStateOptions()
                            .getTargetReservedAddress(), fullServerJob.getInfo().getJobOptions().getClusterOptions(), fullServerJob.getInfo().getConnectionStartParameters(), coreEngineProvider,
                    jobPersistentProvider, fullServerJob.getInfo().getJobOptions().getBandwidthOptions().getMode(), fullServerJob.getInfo().getJobOptions().getBandwidthOptions().getLimit(),
                    realizableLowLevelprovider, null);

            // Reverse connection is deleted before its repset, the same order as the forward pair
            // below.
            getSequencer().delete(reverseConnectionDestroyer);
            getSequencer().delete(reverseRepsetRealiable);
        }

        // Connection goes before repset. createConnection then queues the repset build before the
        // connection, the mirror of this order.
        getSequencer().delete(connectionRealizable);
        getSequencer().delete(repsetRealizable);
        createConnection(fullServerJob);
    }

    /**
     * Queues creation of the forward repset and connection, and with a backup connection also the
     * reverse repset, reverse connection and reserved address manipulation. Before that it drives
     * the SSM module so that repset rules and transform paths can be read from it. Every remote
     * failure is rethrown unchecked, stopping setup.
     */
    void createConnection(FullServerJob job) {

        RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(
                this.getLowLevelStates());
        JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
        CoreEngineProvider coreEngineProvider;

        if (job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()) {
            coreEngineProvider = new CoreEngineProvider(job.getDao().getServiceGateway(), job.getDao().getLocalCoreEngine(), job.getId(), job.getJobInfo().getOptions()
                    .getSystemStateOptions().getSourceReservedAddress(), job.getJobInfo().getOptions().getSystemStateOptions().getTargetReservedAddress());
        } else {
            coreEngineProvider = new CoreEngineProvider(job.getDao().getServiceGateway(), job.getDao().getLocalCoreEngine(), job.getId(), job.getInfo().getSourceAddress(), job.getInfo()
                    .getJobOptions().getCoreConnectionOptions().getTargetAddress());
        }
        String sourceSystemStateDefinition;
        try {
            // Source definition is read first. A failure aborts with a message that includes the
            // cause's text.
            sourceSystemStateDefinition = job.getSourceCoreSystemState().getSystemStateDefinition();
        } catch (Exception e) {
            throw new RuntimeException("Could not get source SystemState Definition : " + e);
        }
        // Target configuration and source definition build the SSM configuration. Then the job's
        // system-state options and excluded volumes are applied, all before the SSM repset rules
        // and transform paths are read below.
        String targetSystemStateConfiguration = job.getDao().getSSMModule().systemStateDefinition(job.getJobLog());
        job.getDao().getSSMModule().buildSSMConfiguration(job.getJobLog(), sourceSystemStateDefinition, targetSystemStateConfiguration);
        job.getDao().getSSMModule().setSystemStateOptions(job.getJobLog(), job.getInfo().getJobOptions().getSystemStateOptions());

        // The list is empty when source server info could not be read, so no volumes are excluded
        // then.
        job.getDao().getSSMModule().setExcludedVolumes(job.getJobLog(), getVolumeNamesWhichAreExcluded(job));

        ArrayOfPhysicalRule repsetRules = job.getDao().getSSMModule().getRepsetRules(job.getJobLog());
        ArrayOfPhysicalRule userRepsetRules = job.getInfo().getJobOptions().getWorkload().getPhysicalRules();
        // After the merge, finalRepsetRule is still empty, and the sort fills it with copies of
        // the user list, which now also holds unmatched SSM rules.
        ArrayOfPhysicalRule finalRepsetRule = mergeUserWithSSMRules(repsetRules, userRepsetRules);
        sortFinalSetOfPhysicalRule(userRepsetRules, finalRepsetRule);

        // Transform paths go to the forward connection in both branches below.
        ArrayOfPathTransformation transformPathForProtectionConnection = job.getDao().getSSMModule().getTransformPaths(job.getJobLog());

        Realizable repsetCreator = new FullServerRepset(job.getJobLog(), job.getId(), jobPersistentProvider, coreEngineProvider,
                finalRepsetRule, job.getInfo().getJobType(), realizableLowLevelprovider);

        JobConnectionProvider jobConnectionProvider = new JobConnectionProvider(coreEngineProvider);
        CheckableRealizable connectionCreator;

        // Same target choice as in reCreateConnectionAfterDeletion, but here the SSM transform
        // paths are passed as well.
        if (job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()) {
            connectionCreator = new FullServerSourceToTargetConn(job.getJobLog(), job.getInfo().getApplianceAddress(), job.getInfo().getSourceAddress(), job.getInfo().getJobOptions()
                    .getClusterOptions(), job.getInfo().getConnectionStartParameters(), coreEngineProvider, jobPersistentProvider, job.getInfo().getJobOptions().getBandwidthOptions().getMode(),
                    job.getInfo().getJobOptions().getBandwidthOptions().getLimit(), realizableLowLevelprovider, job.getInfo().getJobOptions().getSystemStateOptions().getTargetReservedAddress(),
                    transformPathForProtectionConnection, jobConnectionProvider, job.getInfo().getJobType());
        } else {
            connectionCreator = new FullServerSourceToTargetConn(job.getJobLog(), job.getInfo().getJobOptions().getCoreConnectionOptions().getTargetAddress(), job.getInfo()
                    .getSourceAddress(), job.getInfo().getJobOptions().getClusterOptions(), job.getInfo().getConnectionStartParameters(), coreEngineProvider, jobPersistentProvider, job.getInfo()
                    .getJobOptions().getBandwidthOptions().getMode(), job.getInfo().getJobOptions().getBandwidthOptions().getLimit(), realizableLowLevelprovider, null,
                    transformPathForProtectionConnection, jobConnectionProvider, job.getInfo().getJobType());
        }

        // Repset is built before the connection that uses it. The connection goes through
        // buildIfNeeded rather than build.
        getSequencer().build(repsetCreator);
        getSequencer().buildIfNeeded(connectionCreator);

        ArrayOfPhysicalRule arrayOfPhysicalRule = null;
        ArrayOfstring transformPathList = null;
        if (job.getJobInfo().getOptions().getFullServerFailoverOptions().isCreateBackupConnection()) {
            try {
                // Source-side SSM configuration is built from the target configuration, with the
                // source definition read again rather than reusing the earlier value.
                job.getSourceCoreSystemState().buildSystemStateConfiguration(
                        targetSystemStateConfiguration,
                        job.getSourceCoreSystemState().getSystemStateDefinition());

                // Pushes the swapped reserved addresses to the source. Exceptions from the copy or
                // from setting the options are rewrapped by this catch.
                reverseSystemStateOptions(job);
            } catch (Exception e) {
                throw new RuntimeException("Could not create SSM configuration on source : " + e);
            }
            try {
                // Transform paths and rules for the reverse direction come from the source system
                // state. Each failure is rethrown with its own message.
                transformPathList = job.getSourceCoreSystemState().getTransformPaths();
            } catch (Exception e) {
                throw new RuntimeException("Unable to get transform paths on reverse connection", e);
            }
            try {
                arrayOfPhysicalRule = job.getSourceCoreSystemState().getSystemStateRules();
            } catch (Exception e) {
                throw new RuntimeException("Unable to get system state rules for reverse connection", e);
            }

            Realizable reverseRepsetCreator = new FullServerReverseRepset(
                    coreEngineProvider,
                    arrayOfPhysicalRule,
                    jobPersistentProvider,
                    job.getJobLog(),
                    job.getInfo().getJobType(),
                    job.getId(),
                    realizableLowLevelprovider,
                    job.getBackupRepsetName());

            // Reverse connection uses the reserved source and target addresses and the source
            // transform paths read above.
            CheckableRealizable reverseConnectionCreator = new TargetToSourceConnectionForReverse(job.getJobLog(),
                    job.getInfo().getJobOptions().getSystemStateOptions().getSourceReservedAddress(), job.getInfo().getJobOptions().getSystemStateOptions().getTargetReservedAddress(), job
                            .getInfo().getJobOptions().getClusterOptions(), job.getInfo().getConnectionStartParameters(), coreEngineProvider, jobPersistentProvider, job.getInfo()
                            .getJobOptions().getBandwidthOptions().getMode(), job.getInfo().getJobOptions().getBandwidthOptions().getLimit(), realizableLowLevelprovider, transformPathList);

            getSequencer().build(reverseRepsetCreator);
            getSequencer().buildIfNeeded(reverseConnectionCreator);

            // Reserved address manipulation is skipped while the job is restoring. The flag is
            // then cleared on every backup rebuild, so a later rebuild will queue it.
            if (!job.isRestoring()) {
                Realizable reservedAddressManipulator = new ReservedAddressManipulator(coreEngineProvider, job.getJobLog());
                getSequencer().build(reservedAddressManipulator);
            }
            job.setRestoring(false);
        }
    }
    
    /**
     * Collects the source volume names that the user rules exclude recursively by exact path.
     * Example: volumes D:\ and E:\ with a rule D:\ EXCLUDE RECURSIVE gives [D:\]. A rule on
     * D:\data, or D:\ EXCLUDE with any other recursion, adds nothing. Two matching rules for one
     * volume add its name twice.
     */
    private List<String> getVolumeNamesWhichAreExcluded(FullServerJob job) {

        List<String> volumesToBeExcluded = Lists.newArrayList();
        ServerInfo sourceServerInfo = null;
        try {
            sourceServerInfo = job.getSourceManagementService().getServerInfo();
        } catch (Exception e) {
            job.getJobLog().error("Unable to get source serverInfo. May cause issue with repset rule generation : ", e);
            // On failure the problem is logged and an empty list is returned instead of aborting,
            // so repset rules are built without excluded volumes.
            return Lists.newArrayList();
        }

        List<String> volumeNames = Lists.newArrayList();
        // Disk volume names are taken first, then logical volume names from every LVM volume
        // group. The LVM step is skipped when the source reports no LvmOptions.
        for (Volume volOptions : sourceServerInfo.getVolumes().getVolume()) {
            volumeNames.add(volOptions.getName());
        }

        LvmOptions sourceLvmOptions = sourceServerInfo.getLvmOptions();
        if (sourceLvmOptions != null) {
            List<VolumeGroup> volumeGroups = sourceLvmOptions.getVolumeGroup().getVolumeGroup();
            for (VolumeGroup volumeGroup : volumeGroups) {
                for (LogicalVolume logicalVolume : volumeGroup.getLogicalVolume().getLogicalVolume()) {
                    volumeNames.add(logicalVolume.getName());
                }
            }
        }

        List<PhysicalRule> physicalRuleList = job.getInfo().getJobOptions().getWorkload().getPhysicalRules().getPhysicalRule();

        for (String volumeName : volumeNames) {
            for (PhysicalRule physicalRule : physicalRuleList) {
                // Path match is exact and case-sensitive String equality.
                if (physicalRule.getPath().equals(volumeName)) {
                    if (physicalRule.getInclusion().equals(InclusionMode.EXCLUDE)) {
                        if (physicalRule.getRecursion().equals(RecursionMode.RECURSIVE)) {
                            volumesToBeExcluded.add(volumeName);
                        }
                    }
                }
            }
        }
        return volumesToBeExcluded;
    }

    /**
     * Sends the source a copy of the job's system-state options with the two reserved addresses
     * swapped. Example: source reserved A and target reserved B give a copy with source B and
     * target A. The job's own options object is not changed.
     */
    private void reverseSystemStateOptions(FullServerJob job) throws Exception {
        // Set the system state options with source and target reserved addresses swapped
        String sourceReservedAddress;
        String targetReservedAddress = job.getJobInfo()
                .getOptions()
                .getSystemStateOptions()
                .getTargetReservedAddress();
        sourceReservedAddress = job.getJobInfo()
                .getOptions()
                .getSystemStateOptions()
                .getSourceReservedAddress();
        // Deep copy by Java serialization round trip. It needs SystemStateOptions and everything
        // it holds to be Serializable; otherwise writeObject throws and the exception propagates
        // to the caller.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream out;
        out = new ObjectOutputStream(byteArrayOutputStream);
        out.writeObject(job.getJobInfo().getOptions().getSystemStateOptions());
        byte[] bytes = byteArrayOutputStream.toByteArray();
        ObjectInputStream in;
        in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        SystemStateOptions systemStateReverseCopy = (SystemStateOptions) in.readObject();
        systemStateReverseCopy.setSourceReservedAddress(targetReservedAddress);
        systemStateReverseCopy.setTargetReservedAddress(sourceReservedAddress);
        try {
            // Failure is wrapped with the cause's text appended directly to the message.
            job.getSourceCoreSystemState().setSystemStateOptions(systemStateReverseCopy);
        } catch (Exception e) {
            throw new RuntimeException("Unable to set the system state options" + e);
        }
    }

    /**
     * Adds copies of every user rule to finalRepsetRule in the order SortedPhysicalRuleSet returns
     * them. A null user list adds nothing.
     */
    private void sortFinalSetOfPhysicalRule(ArrayOfPhysicalRule userRepsetRules, ArrayOfPhysicalRule finalRepsetRule) {

        SortedPhysicalRuleSet sortedRules = new SortedPhysicalRuleSet();

        if (null != userRepsetRules) {
            for (PhysicalRule rule : userRepsetRules.getPhysicalRule()) {
                // Copies carry only path, inclusion and recursion; any other rule fields are not
                // set on the copy.
                PhysicalRule p = new PhysicalRule();
                p.setPath(rule.getPath());
                p.setInclusion(rule.getInclusion());
                p.setRecursion(rule.getRecursion());
                sortedRules.put(p);
            }
        }
        // Appends to finalRepsetRule rather than replacing its contents.
        finalRepsetRule.getPhysicalRule().addAll(sortedRules.getSortedRules());
    }

    /**
     * Folds SSM rules into the user rule list: each SSM rule whose path has no user rule with the
     * identical path is appended to userRepsetRules. Example: user [C:\ EXCLUDE] and SSM [C:\
     * INCLUDE, D:\x INCLUDE] leave the user list as [C:\ EXCLUDE, D:\x INCLUDE]. The user rule
     * wins on a path clash.
     */
    private ArrayOfPhysicalRule mergeUserWithSSMRules(ArrayOfPhysicalRule repsetRules, ArrayOfPhysicalRule userRepsetRules) {

        ArrayOfPhysicalRule finalRepsetRule = new ArrayOfPhysicalRule();

        for (PhysicalRule ssmRepsetRules : repsetRules.getPhysicalRule()) {
            boolean found = false;
            for (Iterator<PhysicalRule> userRuleIterator = userRepsetRules.getPhysicalRule().iterator(); userRuleIterator.hasNext();) {
                PhysicalRule userRepsetRule = userRuleIterator.next();
                if (userRepsetRule.getPath().equals(ssmRepsetRules.getPath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Appends to the list passed in, which in createConnection is the job options' own
                // workload rule list.
                userRepsetRules.getPhysicalRule().add(ssmRepsetRules);
            }
        }

        // Always returns a new, empty array; the merged rules are only in userRepsetRules.
        return finalRepsetRule;
    }

    private void persistJobOptions() {
        try {
            // Persists the whole job through its DAO; any exception is rethrown as an unchecked
            // wrapper.
            FullServerDaoImpl uvraDao = ((FullServerJob) getJob()).getDao();
            uvraDao.persistJob((FullServerJob) getJob());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Health getHealth() {
        // A job being edited always reports WARNING health.
        return Health.WARNING;
    }

    @Override
    public String getHighLevelState() {
        return HighLevelState.Editing.toString();
    }

    @Override
    public boolean canEdit() {
        // Edit, delete, failover, stop and pause are all allowed while in this state.
        return true;
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public boolean canFailover() {
        return true;
    }

    @Override
    public boolean canStop() {
        return true;
    }

    @Override
    public boolean canPause() {
        return true;
    }
    
}
