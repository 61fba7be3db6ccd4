/*
 * Applies selected edits from a second job-options object onto an existing one in place, as one
 * build step of a realizable. The constructor takes both options objects, a log and one boolean
 * per area of change. build() checks the flags in a fixed order, logs each old and new value, and
 * then writes the new value into the existing object. Bandwidth is converted from the options form
 * into a schedule by a private helper, and replica NIC changes are logged through dumpNicInfo.
 * Destroy, verification and the low-level state hooks do nothing.
 */
package com.selretec.uvra.job.realizables;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.selretec.common.utils.workload.WorkloadTypeNames;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.NetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_core.UnicastIPAddressInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfBandwidthScheduleEntry;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfBandwidthSpecification;
import org.datacontract.schemas._2004._07.doubletake_core_contract.BandwidthSchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.BandwidthScheduleEntry;
import org.datacontract.schemas._2004._07.doubletake_core_contract.CompressionLevel;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorComparisonCriteria;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.OrphansSchedule;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs_contract.BandwidthOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization.ArrayOfVirtualNetworkInterfaceInfo;

public class UpdateJobOptions implements Realizable {

    /**
     * The object that build() edits in place; the caller's instance is changed directly, and no
     * copy is taken.
     */
    private JobOptions jobOptions;
    /**
     * Source of the replacement values; build() only calls getters on it, so it is read but never
     * edited here.
     */
    private JobOptions newJobOptions;
    private Log log;
    /**
     * Each flag gates one section of build(); when a flag is false, that part of jobOptions is
     * left exactly as it was.
     */
    private boolean jobNameChanged;
    private boolean compressionLevelSettingsChanged;
    private boolean bandwidthOptionsChanged;
    private boolean mirrorOptionsChanged;
    private boolean orphanOptionsChanged;
    private boolean targetRouteChanged;
    private boolean networkOptionsChanged;
    private boolean wanfailoverOptionChanged;
    private boolean physicalRuleChanged;
    private boolean networkMappingChanged;


    /**
     * Booleans are positional, and wanfailoverOptionChanged comes before networkOptionsChanged
     * here although the fields are declared the other way round, so callers must follow this
     * parameter order.
     */
    public UpdateJobOptions(JobOptions jobOptions,
                     JobOptions newJobOptions,
                     Log log,
                     boolean jobNameChanged,
                     boolean compressionLevelSettingsChanged,
                     boolean bandwidthOptionsChanged,
                     boolean mirrorOptionsChanged,
                     boolean orphanOptionsChanged,
                     boolean targetRouteChanged,
                     boolean wanfailoverOptionChanged,
                     boolean networkOptionsChanged,
                     boolean physicalRuleChanged,
                     boolean networkMappingChanged) {
        this.jobOptions = jobOptions;
        this.newJobOptions = newJobOptions;
        this.log = log;
        this.jobNameChanged = jobNameChanged;
        this.compressionLevelSettingsChanged = compressionLevelSettingsChanged;
        this.bandwidthOptionsChanged = bandwidthOptionsChanged;
        this.mirrorOptionsChanged = mirrorOptionsChanged;
        this.orphanOptionsChanged = orphanOptionsChanged;
        this.targetRouteChanged = targetRouteChanged;
        this.wanfailoverOptionChanged = wanfailoverOptionChanged;
        this.networkOptionsChanged = networkOptionsChanged;
        this.physicalRuleChanged = physicalRuleChanged;
        this.networkMappingChanged = networkMappingChanged;
    }

    @Override
    public void build() throws Exception {
        // skipNulls drops null parts rather than printing "null", e.g. an old name of null with a
        // new name X logs "job name changed from to X".
        Joiner joiner = Joiner.on(" ").skipNulls();
        // Needs a workload with a type name, or this throws NullPointerException before any change
        // is applied; the result gates the target-route and WAN-failover sections below.
        boolean isFullServerJob = jobOptions.getWorkload().getWorkloadTypeName().equals(WorkloadTypeNames.LINUXFULLSERVERFAILOVERWORKLOAD.value());

        String message;
        if (jobNameChanged) {
            message = joiner.join("job name changed from",jobOptions.getName(), "to", newJobOptions.getName());
            log.info(message);
            jobOptions.setName(newJobOptions.getName());
        }

        if (physicalRuleChanged) {
            message = "Changing the physical rules";
            log.info(message);
            jobOptions.getWorkload().setPhysicalRules(newJobOptions.getWorkload().getPhysicalRules());
        }


        // For a Linux full-server workload the target address is never changed, even when the flag
        // is set.
        if (targetRouteChanged && !isFullServerJob) {
            String newTargetAddress = newJobOptions.getCoreConnectionOptions().getTargetAddress();
            log.info(joiner.join("target route changed from",
                    jobOptions.getCoreConnectionOptions().getTargetAddress(),
                    "to",
                    newTargetAddress));
            jobOptions.getCoreConnectionOptions().setTargetAddress(newTargetAddress);
        }

        // Both compression levels must be non-null, because getClass() is called on each to build
        // text such as "CompressionLevel{Algorithm=..., Level=...}".
        if (compressionLevelSettingsChanged) {
            CompressionLevel newCompressionLevel = newJobOptions.getCoreConnectionOptions().getConnectionStartParameters().getCompressionLevel();
            CompressionLevel originalCompressionLevel = jobOptions.getCoreConnectionOptions().getConnectionStartParameters().getCompressionLevel();

            log.info(joiner.join("compressionLevel settings changed from",
                    Objects.toStringHelper(originalCompressionLevel.getClass().getSimpleName()).add("Algorithm", originalCompressionLevel.getAlgorithm()).add("Level", originalCompressionLevel.getLevel()).toString(),
                    "to",
                    Objects.toStringHelper(newCompressionLevel.getClass().getSimpleName()).add("Algorithm", newCompressionLevel.getAlgorithm()).add("Level", newCompressionLevel.getLevel()).toString()));
            jobOptions.getCoreConnectionOptions().getConnectionStartParameters().setCompressionLevel(newCompressionLevel);
        }

        if (bandwidthOptionsChanged) {
            BandwidthOptions newBandwidthOptions = newJobOptions.getBandwidthOptions();
            BandwidthOptions originalBandwidthOptions = jobOptions.getBandwidthOptions();

            // Fails with IllegalStateException before any bandwidth change is made, so a job
            // without bandwidth options keeps its old schedule.
            Preconditions.checkState(originalBandwidthOptions != null, "original bandwidth options cannot be null");
            // The new options must be non-null with a non-null mode, since the converter switches
            // on getMode().
            BandwidthSchedule newBandwidth = convertBandwidthOptionsToBandwidthSchedule(newBandwidthOptions);
            BandwidthSchedule originalBandwidth = jobOptions.getCoreConnectionOptions().getConnectionStartParameters().getSchedule().getBandwidth();
            // The log format depends on whether the existing schedule has a current entry; without
            // one the old side is logged as NONE.
            if (originalBandwidth.getCurrent() != null) {
                log.info(joiner.join("bandwidth options changed from",
                        Objects.toStringHelper(originalBandwidthOptions.getClass().getSimpleName()).
                                add("Limit", originalBandwidthOptions.getLimit()).
                                add("Mode", originalBandwidthOptions.getMode().toString()).
                                toString(),
                        "to",
                        Objects.toStringHelper(newBandwidthOptions.getClass().getSimpleName()).
                                add("Limit", newBandwidthOptions.getLimit()).
                                add("Mode", newBandwidthOptions.getMode().toString()).
                                toString()));
            }
            else {
                log.info(joiner.join("bandwidth options changed from",
                        "NONE to",
                        Objects.toStringHelper(newBandwidth.getClass().getSimpleName()).
                                add("Limit", newBandwidthOptions.getLimit()).
                                add("Mode", newBandwidthOptions.getMode().toString()).
                                toString()));
            }
            // Both the connection schedule and the bandwidth options are replaced, so the two
            // views of bandwidth stay in step.
            jobOptions.getCoreConnectionOptions().getConnectionStartParameters().getSchedule().setBandwidth(newBandwidth);
            jobOptions.setBandwidthOptions(newBandwidthOptions);
        }


        // A null comparison criteria is logged rather than dereferenced, giving text such as
        // "MirrorComparisonCriteria{=null}"; the mirror options themselves must not be null.
        if (mirrorOptionsChanged) {
            MirrorParameters newMirrorParameters = newJobOptions.getCoreConnectionOptions().getConnectionStartParameters().getMirrorParameters();
            MirrorParameters originalMirrorParameters = jobOptions.getCoreConnectionOptions().getConnectionStartParameters().getMirrorParameters();
            log.info(joiner.join("mirror options changed from",
                    Objects.toStringHelper(originalMirrorParameters.getOptions().getClass().getSimpleName()).add("", originalMirrorParameters.getOptions().getValue().toString()).toString(),
                    Objects.toStringHelper(MirrorComparisonCriteria.class.getSimpleName()).add("", originalMirrorParameters.getComparisonCriteria() == null ? null : originalMirrorParameters.getComparisonCriteria().getValue()).toString(),
                    "to",
                    Objects.toStringHelper(newMirrorParameters.getOptions().getClass().getSimpleName()).add("", newMirrorParameters.getOptions().getValue().toString()).toString(),
                    Objects.toStringHelper(MirrorComparisonCriteria.class.getSimpleName()).add("", newMirrorParameters.getComparisonCriteria() == null ? null : newMirrorParameters.getComparisonCriteria().getValue()).toString()));
            jobOptions.getCoreConnectionOptions().getConnectionStartParameters().setMirrorParameters(newMirrorParameters);
        }

        // Runs after the mirror section, so if both flags are set, the ProcessOrphans adjustment
        // below acts on the mirror parameters that were just copied in.
        if (orphanOptionsChanged) {
            OrphansSchedule newOrphansSchedule = newJobOptions.getCoreConnectionOptions().getConnectionStartParameters().getSchedule().getOrphans();
            OrphansSchedule originalOrphansSchedule = jobOptions.getCoreConnectionOptions().getConnectionStartParameters().getSchedule().getOrphans();

            log.info(joiner.join("orphan options changed from",
                    Objects.toStringHelper(originalOrphansSchedule.getClass().getSimpleName()).add("isEnabled", originalOrphansSchedule.isIsEnabled()).toString(),
                    "to",
                    Objects.toStringHelper(newOrphansSchedule.getClass().getSimpleName()).add("isEnabled", newOrphansSchedule.isIsEnabled()).toString()));
            jobOptions.getCoreConnectionOptions().getConnectionStartParameters().getSchedule().setOrphans(newOrphansSchedule);

            // Keeps the mirror option list in line with the orphan setting. When enabled, [A]
            // becomes [A, ProcessOrphans], and the contains check stops it being added twice. When
            // disabled, the entry is removed.
            if (newOrphansSchedule.isIsEnabled()) {
                MirrorParameters newMirrorParameters = jobOptions.getCoreConnectionOptions().getConnectionStartParameters().getMirrorParameters();
                if (!newMirrorParameters.getOptions().getValue().contains("ProcessOrphans")) {
                    newMirrorParameters.getOptions().getValue().add("ProcessOrphans");
                }
            } else {
                MirrorParameters newMirrorParameters = jobOptions.getCoreConnectionOptions().getConnectionStartParameters().getMirrorParameters();
                if (newMirrorParameters.getOptions().getValue().contains("ProcessOrphans")) {
                    newMirrorParameters.getOptions().getValue().remove("ProcessOrphans");
                }
            }
        }
        // Three-way branch. If the flag is set on a job that is not full-server, the WAN flag is
        // copied and NIC info optionally follows. Otherwise, if WAN failover is already on, only
        // NIC info may change. In every other case the system-state WAN setting is copied.
        if (wanfailoverOptionChanged && !isFullServerJob) {
            log.info(joiner.join("failover advanced network settings enable changed from",
                    jobOptions.getVRAOptions().isIsWANFailoverEnabled(),
                    "to",
                    newJobOptions.getVRAOptions().isIsWANFailoverEnabled()));
            jobOptions.getVRAOptions().setIsWANFailoverEnabled(newJobOptions.getVRAOptions().isIsWANFailoverEnabled());

            if ( networkOptionsChanged ) {
                ArrayOfVirtualNetworkInterfaceInfo newReplicaNetworkInterfaceInfo = newJobOptions.getVRAOptions().getReplicaNetworkInterfaceInfo();
                ArrayOfVirtualNetworkInterfaceInfo originalReplicaNetworkInterfaceInfo = jobOptions.getVRAOptions().getReplicaNetworkInterfaceInfo();
                // Only the first replica NIC is logged and it is cast to NetworkInterfaceInfo, so
                // an empty list throws before the copy; the whole replica NIC array is replaced
                // afterwards.
                log.info(joiner.join("replica network options changed from",
                        dumpNicInfo((NetworkInterfaceInfo)originalReplicaNetworkInterfaceInfo.getVirtualNetworkInterfaceInfo().get(0)),
                        "to",
                        dumpNicInfo((NetworkInterfaceInfo)newReplicaNetworkInterfaceInfo.getVirtualNetworkInterfaceInfo().get(0))
                ));
                jobOptions.getVRAOptions().setReplicaNetworkInterfaceInfo(newJobOptions.getVRAOptions().getReplicaNetworkInterfaceInfo());
            }

        } else if ( jobOptions != null && jobOptions.getVRAOptions() != null && jobOptions.getVRAOptions().isIsWANFailoverEnabled() ) {
            // Reached when the WAN flag is not applied but WAN failover is already enabled on the
            // job, so replica NIC edits still go through without the WAN setting itself being
            // changed.
            if ( networkOptionsChanged ) {
                ArrayOfVirtualNetworkInterfaceInfo newReplicaNetworkInterfaceInfo = newJobOptions.getVRAOptions().getReplicaNetworkInterfaceInfo();
                ArrayOfVirtualNetworkInterfaceInfo originalReplicaNetworkInterfaceInfo = jobOptions.getVRAOptions().getReplicaNetworkInterfaceInfo();
                log.info(joiner.join("replica network options changed from",
                        dumpNicInfo((NetworkInterfaceInfo)originalReplicaNetworkInterfaceInfo.getVirtualNetworkInterfaceInfo().get(0)),
                        "to",
                        dumpNicInfo((NetworkInterfaceInfo)newReplicaNetworkInterfaceInfo.getVirtualNetworkInterfaceInfo().get(0))
                ));
                jobOptions.getVRAOptions().setReplicaNetworkInterfaceInfo(newJobOptions.getVRAOptions().getReplicaNetworkInterfaceInfo());

            }
        } else {
            // Also reached for full-server jobs and for jobs without WAN failover, whatever
            // wanfailoverOptionChanged says, and it needs system-state options on both objects.
            jobOptions.getSystemStateOptions().setIsWanFailover(newJobOptions.getSystemStateOptions().isIsWanFailover());
        }

        // Runs on its own, after and apart from the WAN branch, so NIC mappings can change
        // whichever branch ran above.
        if (networkMappingChanged) {
            jobOptions.getSystemStateOptions().setNicMappings(newJobOptions.getSystemStateOptions().getNicMappings());
        }
    }

    /**
     * Builds a one-line summary of a NIC, e.g. "NetworkInterfaceInfo{Replica IP Addresses=[a, b],
     * Replica Gateways=..., Replica DNS Servers=...}".
     */
    private String dumpNicInfo(NetworkInterfaceInfo interfaceInfo) {
        // Lists.transform returns a lazy view, so each address is read only when toString() is
        // called on the list below.
        List<String> ipAddresses = Lists.transform(interfaceInfo.getIPAddresses().getUnicastIPAddressInfo(),new Function<UnicastIPAddressInfo, String>() {
            @Override
            public String apply(UnicastIPAddressInfo unicastIPAddress) {
                return unicastIPAddress.getIPAddress();
            }
        });

        return Objects.toStringHelper(interfaceInfo.getClass().getSimpleName())
                .add("Replica IP Addresses", ipAddresses.toString())
                .add("Replica Gateways", interfaceInfo.getGateways().getString().toString())
                .add("Replica DNS Servers", interfaceInfo.getDnsServers().getString().toString()).toString();
    }

    /**
     * Builds a fresh schedule with a single current entry; only the mode, the limit and the
     * unlimited flag are taken from the options.
     */
    private BandwidthSchedule convertBandwidthOptionsToBandwidthSchedule(BandwidthOptions newBandwidthOptions) {
        BandwidthSchedule bandwidthSchedule = new BandwidthSchedule();
        BandwidthScheduleEntry currentBandwidthScheduleEntry = new BandwidthScheduleEntry();
        // FIXED and SCHEDULED give a limited entry, while NOT_LIMITED and any other mode give an
        // unlimited one; the limit is copied in every case, even when unlimited.
        switch (newBandwidthOptions.getMode()) {
            case FIXED:
                currentBandwidthScheduleEntry.setIsUnlimited(false);
                break;
            case NOT_LIMITED:
                currentBandwidthScheduleEntry.setIsUnlimited(true);
                break;
            case SCHEDULED:
                currentBandwidthScheduleEntry.setIsUnlimited(false);
                break;
            default:
                currentBandwidthScheduleEntry.setIsUnlimited(true);
                break;
        }
        currentBandwidthScheduleEntry.setLimit(newBandwidthOptions.getLimit());
        bandwidthSchedule.setCurrent(currentBandwidthScheduleEntry);
        bandwidthSchedule.setMode(newBandwidthOptions.getMode());
        // Entry and specification lists start empty, so a SCHEDULED mode yields a schedule with no
        // time entries from this helper.
        bandwidthSchedule.setEntries(new ArrayOfBandwidthScheduleEntry());
        bandwidthSchedule.setSpecifications(new ArrayOfBandwidthSpecification());
        return bandwidthSchedule;
    }


    /**
     * Nothing is undone here, so edits made by build() remain on jobOptions after destroy.
     */
    @Override
    public void destroy() throws Exception {

    }

    @Override
    public List<Verifier> getVerifiers(VerificationActivity verificationActivity) {
        // Returns a new empty list on each call, so this step adds no verification for any
        // activity.
        return Lists.newArrayList();
    }

    @Override
    public String getBuildText() {
        return "updating job options";
    }

    @Override
    public String getDestroyText() {
        // A null destroy text goes with the empty destroy().
        return null;
    }

    @Override
    public Log getLog() {
        return log;
    }

    /**
     * These three hooks ignore the state string they receive, so this step records no low-level
     * state of its own.
     */
    @Override
    public void addLowLevelStateForRealizable(String extendedLowLevelState) {
        // Do nothing
    }

    @Override
    public void updateLowLevelStateForRealizable(String extendedLowLevelState) {
        // Do nothing
    }

    @Override
    public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {
        // Do nothing
    }


}
