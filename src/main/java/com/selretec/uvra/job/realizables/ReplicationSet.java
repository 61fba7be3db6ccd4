/*
 * Builds and tears down a named replication set for a job, as one step the job runs through build
 * and destroy. The constructor fixes the set name as jobType, an underscore, then jobId, so type
 * "X" with id "42" gives "X_42"; build and destroy both use that name. Build merges the caller's
 * physical rules with three fixed exclusions and splits delimited exclude paths into separate
 * rules. It then orders the result through SortedPhysicalRuleSet and asks the core engine to
 * create the set with system-state usage. Progress goes to the low-level state provider: an entry
 * is added when build or destroy starts and removed when it ends.
 */
package com.selretec.uvra.job.realizables;

import com.google.common.base.CharMatcher;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selretec.common.utils.SortedPhysicalRuleSet;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.ManagementServiceProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.serviceproviders.VimServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.InclusionMode;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.RecursionMode;
import org.datacontract.schemas._2004._07.doubletake_core.ReplicationSetUsageType;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class ReplicationSet implements Realizable {

    private Log jobLog;
    private String jobMountRoot;
    private String jobType;
    private String jobId;
    private JobPersistentProvider jobPersistentProvider;
    private CoreEngineProvider coreEngineProvider;
    private ManagementServiceProvider managementServiceProvider;
    private String repsetName;
    private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;
    /**
     * Rules supplied by the caller; build reads its list, and splitRulesThatHaveDelimiters reads
     * the same exclude rule objects to make new ones.
     */
    private ArrayOfPhysicalRule arrayOfPhysicalRule;


    public ReplicationSet(Log log, String jobId, String jobMountRoot, JobPersistentProvider jobPersistentProvider, CoreEngineProvider coreEngineProvider, ManagementServiceProvider managementServiceProvider, ArrayOfPhysicalRule arrayOfPhysicalRule, String jobType, VimServiceProvider vimServiceProvider, RealizableLevelExtendedLowLevelStateProvider lowlevelProvider) {
        this.jobLog = log;
        this.jobMountRoot = jobMountRoot;
        this.jobPersistentProvider = jobPersistentProvider;
        this.coreEngineProvider = coreEngineProvider;
        this.managementServiceProvider = managementServiceProvider;
        this.arrayOfPhysicalRule = arrayOfPhysicalRule;
        this.jobType = jobType;
        this.jobId = jobId;
        this.repsetName = this.jobType + "_" + this.jobId;
        this.lowlevelProvider = lowlevelProvider;
    }

    @Override
    public void build() throws Exception {

        // The build state entry is added first so that a failure below can be marked on it.
        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateReplicationSetBuild.toString());

        // The name is persisted before the engine call, so it is recorded even if creation then
        // fails.
        jobPersistentProvider.setRepsetName(repsetName);

        jobLog.info("Creating replication set " + repsetName);
 
        try {
                buildRepsetLinux(jobMountRoot, repsetName);
        } catch (Exception e) {
            // On failure the state entry is left in place with ERROR health and the same exception
            // is rethrown, so the caller still sees the failure.
            lowlevelProvider.updateExtendedLowLevelStateHealth(LowLevelStateMessageId.LowLevelStateReplicationSetBuild.toString(), Health.ERROR);
            throw e;
        }

        // Reached only when creation succeeded, so the entry is cleared only on success.
        lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateReplicationSetBuild.toString());
   
    }

    /**
     * Assembles the final list in a fixed order: three built-in excludes, then each given rule
     * whose inclusion is not EXCLUDE, then the split exclude rules. Given exclude rules therefore
     * reach the engine only in split form, never as the original combined path.
     */
    private void buildRepsetLinux(String mountPointsRoot, String repsetName) throws Exception {
 
        String repsetUsageType = ReplicationSetUsageType.SYSTEM_STATE.value();

        String pathSeparator = "/";
        
        ArrayOfPhysicalRule givenRules = this.arrayOfPhysicalRule;

        // Splits at each ';' or ',', e.g. "/tmp; /var/log" becomes "/tmp" and "/var/log". This
        // runs before the loop below and throws if any given rule has a null inclusion.
        List<PhysicalRule> splitExcludeRules = splitRulesThatHaveDelimiters(givenRules.getPhysicalRule(), ";,");
        
         ArrayOfPhysicalRule finalRules = new ArrayOfPhysicalRule();
        
        // The DataPath option locates connect.sts; with a DataPath of /opt/data the excluded path
        // is /opt/data/connect.sts.
        String connectDirectoryPath = managementServiceProvider.getStringOption("DataPath");
        String connectPath = connectDirectoryPath + pathSeparator
                + "connect.sts";
 
        PhysicalRule excludeConnectSts = new PhysicalRule();
        excludeConnectSts.setInclusion(InclusionMode.EXCLUDE);
        excludeConnectSts.setRecursion(RecursionMode.RECURSIVE);
        excludeConnectSts.setPath(connectPath);
        finalRules.getPhysicalRule().add(excludeConnectSts);
        
        PhysicalRule excludeReplicatedDataRule = new PhysicalRule();
        excludeReplicatedDataRule.setInclusion(InclusionMode.EXCLUDE);
        excludeReplicatedDataRule.setRecursion(RecursionMode.RECURSIVE);
        // The mount root holding the job's replicated data is excluded recursively, keeping it out
        // of the set.
        excludeReplicatedDataRule.setPath(mountPointsRoot);
        finalRules.getPhysicalRule().add(excludeReplicatedDataRule);
        
        PhysicalRule excludelvmCache = new PhysicalRule();
        excludelvmCache.setInclusion(InclusionMode.EXCLUDE);
        excludelvmCache.setRecursion(RecursionMode.RECURSIVE);
        excludelvmCache.setPath("/etc/lvm/cache/");
        finalRules.getPhysicalRule().add(excludelvmCache);
        
        for (PhysicalRule rule : givenRules.getPhysicalRule()) {
            // EXCLUDE.equals is null-safe, so a null inclusion would count as non-exclude here.
            // Exclude rules are skipped because their split copies are added next.
            if (!InclusionMode.EXCLUDE.equals(rule.getInclusion())) {
                finalRules.getPhysicalRule().add(rule);
            }
        }
        finalRules.getPhysicalRule().addAll(splitExcludeRules);
       
        ArrayOfPhysicalRule finalSortedRules = this.getSortedPhysicalRules(finalRules);
        
        coreEngineProvider.createReplicationSet(repsetName, repsetUsageType, finalSortedRules);
    }
    
    /**
     * Puts every rule into a new SortedPhysicalRuleSet and returns a new ArrayOfPhysicalRule in
     * the order its getSortedRules yields; the list inside finalRules is only read.
     */
    public ArrayOfPhysicalRule getSortedPhysicalRules(ArrayOfPhysicalRule finalRules) {
        ArrayOfPhysicalRule finalSortedRules = new ArrayOfPhysicalRule();
        SortedPhysicalRuleSet sortedPhysicalRuleSet = new SortedPhysicalRuleSet();
      
        for (PhysicalRule physicalRule: finalRules.getPhysicalRule()) {
            sortedPhysicalRuleSet.put(physicalRule);
        }
        for (PhysicalRule sortedPhysicalRule: sortedPhysicalRuleSet.getSortedRules()) {
            finalSortedRules.getPhysicalRule().add(sortedPhysicalRule);
        }
        return finalSortedRules;
    }
    
    /**
     * Returns new PhysicalRule objects, one per delimited piece of each exclude rule's path, each
     * copying the original's inclusion, read-only flag, metadata and recursion. Non-exclude rules
     * add nothing. Every input rule needs a non-null inclusion and each exclude rule a non-null
     * path.
     */
    protected List<PhysicalRule> splitRulesThatHaveDelimiters(
            final List<PhysicalRule> givenRules, final String delimiters) {
        List<PhysicalRule> delimitedRules = Lists.newArrayList();
        
        Iterable<PhysicalRule> excludeRules = Iterables.filter(givenRules, new Predicate<PhysicalRule>() {
            public boolean apply(PhysicalRule input) {
               return (input.getInclusion().equals(InclusionMode.EXCLUDE));
            }
        });
        
        for (PhysicalRule rule: excludeRules) {
            rule.getPath().replaceAll("\\\\", "\\\\\\\\");
            // Guava's Splitter keeps empty pieces by default, so "/a;;/b" yields "/a", "" and
            // "/b"; the empty piece becomes a rule with an empty path unless one was already kept.
            Iterable<String> splitRules = Splitter.on(CharMatcher.anyOf(delimiters)).split(rule.getPath());
            for (String physicalRuleString: splitRules) {
                final PhysicalRule physicalRule = new PhysicalRule();
                // The predicate reads physicalRule's path when it runs, not when it is built, so
                // at the check below it compares the trimmed path set next.
                Predicate<PhysicalRule> containsRule = new Predicate<PhysicalRule>() {
                    public boolean apply(PhysicalRule input) {
                       return input.getPath().equalsIgnoreCase(physicalRule.getPath());
                    }
                };
                
                physicalRule.setPath(physicalRuleString.trim());
                physicalRule.setInclusion(rule.getInclusion());
                physicalRule.setIsReadOnly(rule.isIsReadOnly());
                physicalRule.setMetadata(rule.getMetadata());
                physicalRule.setRecursion(rule.getRecursion());
                
                
                // A piece is dropped if its path matches, ignoring case, one already kept from any
                // exclude rule, or if it is exactly "/boot" or "/". So "/Tmp,/tmp,/" keeps only
                // "/Tmp". Include rules are not part of this check.
                if (!Iterables.any(delimitedRules, containsRule)  
                        && !physicalRule.getPath().equals("/boot") 
                        && !physicalRule.getPath().equals("/")) {
                    delimitedRules.add(physicalRule);
                } else {
                    jobLog.info("Ignoring exclude rule for " + physicalRule.getPath());
                }
            }
        }
        return delimitedRules;
    }
    
    @Override
    public void destroy() throws Exception {
        // The destroy state entry is removed at the end whether or not the delete succeeded,
        // because a delete failure is caught below.
        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateReplicationSetDestroy.toString());

            if ((null != repsetName) && (!repsetName.isEmpty()))
                try {
                    jobLog.info("Deleting replication set " + repsetName);
                    coreEngineProvider.deleteReplicationSet(repsetName);
                } catch (Exception e) {
                    // A failed delete is only logged so that destroy can go on
                    jobLog.warn("Unable to delete replication set " + repsetName + " for job " + jobId, e);
                }
        
            lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateReplicationSetDestroy.toString());       
    }

    /**
     * Returns null rather than an empty list, so callers must check for null.
     */
    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity) {
        //No verification for a replicationSet object
        return null;
    }

    @Override
    public String getBuildText() {
        return "creating Double-Take replication set";
    }

    @Override
    public String getDestroyText() {
        return "destroying Double-Take replication set";
    }

    @Override
    public Log getLog() {
       return jobLog;
    }

    /**
     * Left empty: this class reports its state through lowlevelProvider directly instead of
     * through these hooks.
     */
    @Override
    public void addLowLevelStateForRealizable(String extendedLowLevelState) {
    }

    @Override
    public void updateLowLevelStateForRealizable(String extendedLowLevelState) {
    }

    @Override
    public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {
    }
}
