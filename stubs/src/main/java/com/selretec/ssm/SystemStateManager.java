// Stand-in for the system-state manager, which reconfigures this server as the replica of a source
// server at failover. It describes this server for real (host name, operating system, network
// interfaces, mounted block devices), keeps the configuration built from that description, and
// checks it. All replicated data goes under the staging folder. A cutover only reports its stages:
// this server is not changed.
package com.selretec.ssm;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.selretec.ssm.api.ISSM;
import com.selretec.ssm.api.ISSMCutoverEventHandler;
import com.selretec.ssm.api.SSMCutoverStatus;
import com.selretec.ssm.api.SSMValidationResult;
import com.selretec.ssm.api.SSMValidationResult.ValidationState;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import javax.inject.Singleton;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPathTransformation;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.InclusionMode;
import org.datacontract.schemas._2004._07.doubletake_core.PathTransformation;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.RecursionMode;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FullServerNicMappings;
import org.datacontract.schemas._2004._07.doubletake_jobs.SystemStateOptions;

/**
 * Keeps the two definitions, the excluded volumes, the options and the cutover handler in one
 * singleton, behind synchronized methods. systemStateDefinition reads the host name, operating
 * system, network interfaces and mounts afresh on each call and stores none of it. The replication
 * rules include the root recursively and exclude a fixed list, the staging folder and the excluded
 * volumes, while the single path transformation maps the root into the staging folder.
 * Verification judges only the stored state. cutover needs both definitions built first, then
 * reports its stages and a final report from a daemon thread to the handler registered last.
 */
@Singleton
public class SystemStateManager implements ISSM {

    private static final String DEFAULT_STAGING_FOLDER = "/mnt/staging-ssm";

    private static final List<String> NOT_REPLICATED = ImmutableList.of("/proc", "/sys", "/dev", "/run", "/tmp",
            "/opt/dbtk/var/lib", "/opt/dbtk/log", "/etc/DT/SSMConfiguration.xml");

    private String sourceDefinition;
    private String targetDefinition;
    private List<String> excludedVolumes = Collections.emptyList();
    /**
     * copy(null) already fills in the default staging folder, so stagingFolder never returns null
     * or an empty string.
     */
    private SystemStateOptions options = copy(null);
    private ISSMCutoverEventHandler handler;

    /**
     * Lines "HostName=", "OperatingSystem=", "Nic.<name>=<addresses>" and
     * "Volume.<mount point>=<device> <type>".
     */
    @Override
    public String systemStateDefinition(Log log) {
        StringBuilder definition = new StringBuilder();
        try {
            String hostName = Files.asCharSource(new File("/proc/sys/kernel/hostname"), Charsets.UTF_8).read().trim();
            definition.append("HostName=").append(hostName).append('\n');
            File osRelease = new File("/etc/os-release");
            if (osRelease.isFile()) {
                for (String line : Files.readLines(osRelease, Charsets.UTF_8)) {
                    if (line.startsWith("PRETTY_NAME=")) {
                        definition.append("OperatingSystem=").append(line.substring(12).replace("\"", "")).append('\n');
                    }
                }
            }
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nic.isLoopback()) {
                    continue;
                }
                List<String> addresses = Lists.newArrayList();
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    addresses.add(address.getHostAddress().replaceAll("%.*", ""));
                }
                definition.append("Nic.").append(nic.getName()).append('=').append(Joiner.on(' ').join(addresses))
                        .append('\n');
            }
            for (String mount : Files.readLines(new File("/proc/mounts"), Charsets.UTF_8)) {
                List<String> fields = Splitter.on(' ').splitToList(mount);
                if (fields.size() > 2 && fields.get(0).startsWith("/dev/")) {
                    definition.append("Volume.").append(fields.get(1)).append('=').append(fields.get(0)).append(' ')
                            .append(fields.get(2)).append('\n');
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read the system state of this server", e);
        }
        log.info("System state of this server:\n" + definition);
        return definition.toString();
    }

    @Override
    public synchronized void buildSSMConfiguration(Log log, String sourceDefinition, String targetDefinition) {
        log.info("Building the system state configuration from the source and target definitions");
        this.sourceDefinition = sourceDefinition;
        this.targetDefinition = targetDefinition;
    }

    @Override
    public synchronized void setExcludedVolumes(Log log, List<String> excludedVolumes) {
        if (log != null) {
            log.info("Volumes excluded from the system state: " + excludedVolumes);
        }
        this.excludedVolumes = Lists.newArrayList(excludedVolumes);
    }

    @Override
    public synchronized void setSystemStateOptions(Log log, SystemStateOptions options) {
        this.options = copy(options);
    }

    /**
     * The options last set, or the default staging folder with no reserved addresses and no network
     * mappings.
     */
    @Override
    public synchronized SystemStateOptions getSystemStateOptions(Log log) {
        return copy(options);
    }

    /**
     * Everything from the root down, except the pseudo file systems, the product's own state, the
     * staging folder and the excluded volumes.
     */
    @Override
    public synchronized ArrayOfPhysicalRule getRepsetRules(Log log) {
        ArrayOfPhysicalRule rules = new ArrayOfPhysicalRule();
        rules.getPhysicalRule().add(rule("/", InclusionMode.INCLUDE));
        List<String> excluded = Lists.newArrayList(NOT_REPLICATED);
        excluded.add(stagingFolder());
        excluded.addAll(excludedVolumes);
        for (String path : excluded) {
            rules.getPhysicalRule().add(rule(path, InclusionMode.EXCLUDE));
        }
        return rules;
    }

    /**
     * The source's root lands in the staging folder, from where a cutover would take it.
     */
    @Override
    public synchronized ArrayOfPathTransformation getTransformPaths(Log log) {
        PathTransformation toStaging = new PathTransformation();
        toStaging.setSourcePath("/");
        toStaging.setTargetPath(stagingFolder() + "/");
        ArrayOfPathTransformation transformations = new ArrayOfPathTransformation();
        transformations.getPathTransformation().add(toStaging);
        return transformations;
    }

    @Override
    public synchronized List<SSMValidationResult> verifySSMConfiguration(Log log, int level) {
        List<SSMValidationResult> results = Lists.newArrayList();
        if (Strings.isNullOrEmpty(sourceDefinition) || Strings.isNullOrEmpty(targetDefinition)) {
            results.add(new SSMValidationResult("SSMConfiguration", "SSMConfigurationNotBuilt", ValidationState.FAIL));
        } else {
            results.add(new SSMValidationResult("SSMConfiguration", "SSMConfigurationBuilt", ValidationState.PASS));
        }

        String staging = stagingFolder();
        // Fails a relative folder, or one made only of slashes such as "/" or "//".
        if (!staging.startsWith("/") || staging.replace("/", "").isEmpty()) {
            results.add(new SSMValidationResult("SSMStagingFolder", "SSMStagingFolderInvalid", ValidationState.FAIL));
        } else {
            results.add(new SSMValidationResult("SSMStagingFolder", "SSMStagingFolderValid", ValidationState.PASS));
        }

        if (excludedVolumes.contains("/") || excludedVolumes.contains("/boot")) {
            results.add(new SSMValidationResult("SSMExcludedVolumes", "SSMSystemVolumeExcluded", ValidationState.FAIL));
        } else {
            results.add(new SSMValidationResult("SSMExcludedVolumes", "SSMExcludedVolumesValid", ValidationState.PASS));
        }

        ValidationState nicState = ValidationState.PASS;
        if (options.getNicMappings() != null) {
            for (FullServerNicMappings mapping : options.getNicMappings().getFullServerNicMappings()) {
                if (Strings.isNullOrEmpty(targetDefinition)
                        || !targetDefinition.contains("Nic." + mapping.getTargetNic() + "=")) {
                    log.warn("Network interface " + mapping.getTargetNic() + " is not on this server");
                    nicState = ValidationState.WARNING;
                }
            }
        }
        results.add(new SSMValidationResult("SSMNicMappings",
                nicState == ValidationState.PASS ? "SSMNicMappingsValid" : "SSMTargetNicMissing", nicState));
        return results;
    }

    @Override
    public synchronized void cutoverMonitor(Log log, ISSMCutoverEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public synchronized boolean cutover(final Log log) {
        if (Strings.isNullOrEmpty(sourceDefinition) || Strings.isNullOrEmpty(targetDefinition)) {
            log.error("Cannot cut over: no system state configuration has been built");
            return false;
        }
        final ISSMCutoverEventHandler monitor = handler;
        final List<String> stages = ImmutableList.of(
                "Checking the system state staged in " + stagingFolder(),
                "Applying the network interface mappings",
                "Moving the staged system files into place");
        Thread cutover = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int stage = 1; stage <= stages.size(); stage++) {
                    log.info("Cutover stage " + stage + ": " + stages.get(stage - 1)
                            + " (stand-in: this server is not changed)");
                    // With three stages the percentages are 25, 50 and 75, so 100 appears only in
                    // the final report, whose stage is Integer.MAX_VALUE.
                    notify(stage, stage * 100 / (stages.size() + 1));
                }
                log.info("Cutover finished");
                notify(Integer.MAX_VALUE, 100);
            }

            private void notify(int stage, int percent) {
                if (monitor != null) {
                    monitor.cutoverStatusNotify(new SSMCutoverStatus(stage, percent));
                }
            }
        }, "ssm-cutover");
        cutover.setDaemon(true);
        cutover.start();
        return true;
    }

    private String stagingFolder() {
        return options.getStagingFolder();
    }

    private static SystemStateOptions copy(SystemStateOptions given) {
        SystemStateOptions result = new SystemStateOptions();
        if (given != null) {
            result.setIsWanFailover(given.isIsWanFailover());
            result.setNicMappings(given.getNicMappings());
            result.setSourceReservedAddress(given.getSourceReservedAddress());
            result.setTargetReservedAddress(given.getTargetReservedAddress());
            result.setStagingFolder(given.getStagingFolder());
        }
        if (Strings.isNullOrEmpty(result.getStagingFolder())) {
            result.setStagingFolder(DEFAULT_STAGING_FOLDER);
        }
        return result;
    }

    private static PhysicalRule rule(String path, InclusionMode inclusion) {
        PhysicalRule rule = new PhysicalRule();
        rule.setPath(path);
        rule.setInclusion(inclusion);
        rule.setRecursion(RecursionMode.RECURSIVE);
        return rule;
    }

}
