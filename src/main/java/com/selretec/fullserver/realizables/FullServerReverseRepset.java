/*
 * Builds and removes the reverse (backup) replication set, which is created through
 * createReplicationSetForReverse and deleted through deleteReverseReplicationSet. build persists
 * the supplied backup set name, adds five fixed path rules to the caller's rules, sorts all rules
 * by path depth and then creates the set. destroy deletes the set under an extended low-level
 * state entry. Unlike the forward set, build opens no low-level state entry, and a creation error
 * is logged and rethrown.
 */
package com.selretec.fullserver.realizables;

import com.google.common.collect.Lists;
import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.realizables.Realizable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.InclusionMode;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.RecursionMode;
import org.datacontract.schemas._2004._07.doubletake_core.ReplicationSetUsageType;

public class FullServerReverseRepset implements Realizable {

    private CoreEngineProvider coreEngineProvider;
    private ArrayOfPhysicalRule arrayOfPhysicalRule;
    private String repsetName;
    private JobPersistentProvider jobPersistentProvider;
    private Log jobLog;
    /**
     * File name of the forward job's log, jobType_jobId.log, for example FS_42.log; it becomes an
     * excluded path so the reverse set does not carry it.
     */
    private String forwardLog;
    private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;

    public FullServerReverseRepset(CoreEngineProvider coreEngineProvider, ArrayOfPhysicalRule arrayOfPhysicalRule, JobPersistentProvider jobPersistentProvider, Log jobLog, String jobType, String jobId, RealizableLevelExtendedLowLevelStateProvider lowlevelProvider, String backupRepsetName) {
        this.coreEngineProvider  = coreEngineProvider;
        this.arrayOfPhysicalRule = arrayOfPhysicalRule;
        // The set name comes from the caller rather than being derived here, so it may be null or
        // empty; destroy checks for that before trying to delete anything.
        this.repsetName = backupRepsetName;
        this.forwardLog = jobType + "_" + jobId + ".log";
        this.jobPersistentProvider = jobPersistentProvider;
        this.jobLog = jobLog;
        this.lowlevelProvider = lowlevelProvider;
    }

    @Override
    public void build() throws Exception {
        jobPersistentProvider.setReverseRepsetName(this.repsetName);/* setting the repset name in job's persistent state */

        jobLog.info("Creating Backup replication set " + this.repsetName);

            // Only the creation call is guarded; the name has already been persisted by the time
            // this runs.
            try {
                buildRepsetLinux(repsetName);
            } catch (Exception e) {
                jobLog.error("Error in creating reverse repset");
                throw e;
            }
    }

    private void buildRepsetLinux(String repsetName) throws Exception {

        final String REPSET_TYPE = ReplicationSetUsageType.NORMAL.value();

        // The defaults are added through getPhysicalRule(), and the sort below works in place on
        // the list that call returns; the list the sort method returns is not used here.
        arrayOfPhysicalRule.getPhysicalRule().addAll(createDefaultRepsetRules());
        getSortedPhysicalRules(this.arrayOfPhysicalRule, "/");

        jobLog.info("Following rules have been added for reverse connection : ");
        for (PhysicalRule pR : arrayOfPhysicalRule.getPhysicalRule()) {
            jobLog.info("Path : " + pR.getPath()+ "  Inclusion Mode : " + pR.getInclusion()+ "  Recusion Mode : " + pR.getRecursion());
        }

        /* Invoke API to create repset */
        coreEngineProvider.createReplicationSetForReverse(repsetName, REPSET_TYPE, arrayOfPhysicalRule);
    }

    /**
     * Sorts the rules in place by how many pieces each path splits into at the separator, so
     * shallower paths come first. With "/", "/boot" splits into 2 pieces and "/opt/dbtk/var/lib"
     * into 5, while a bare "/" splits into 0 and sorts before both. String.split treats the
     * separator as a regular expression, and Collections.sort is stable, so paths of equal depth
     * keep their current order. The same list that was sorted is returned.
     */
    public List<PhysicalRule> getSortedPhysicalRules(ArrayOfPhysicalRule givenRules, final String separator) {

        // Sort the physical rules based on the number of occurences of a
        // specific separator in the rule path
        Collections.sort(givenRules.getPhysicalRule(), new Comparator<PhysicalRule>() {
            @Override
            public int compare(PhysicalRule p1, PhysicalRule p2) {
                // Only the sign of the difference is used, and both lengths are non-negative array
                // sizes, so the subtraction cannot overflow.
                int diff = p1.getPath().split(separator).length - p2.getPath().split(separator).length;

                if (diff > 0) {
                    return 1;
                }
                if (diff < 0) {
                    return -1;
                }

                return 0;
            }
        });

        return givenRules.getPhysicalRule();
    }

    /**
     * Fixed rules added to every reverse set: /boot is included recursively, while the staging
     * mount, the job library directory, the forward job's log file and the SSM configuration file
     * are excluded.
     */
    private List<PhysicalRule> createDefaultRepsetRules() {
        List<PhysicalRule> rules = Lists.newArrayList();

        PhysicalRule pBoot = new PhysicalRule();
        pBoot.setInclusion(InclusionMode.INCLUDE);
        pBoot.setPath("/boot");
        pBoot.setRecursion(RecursionMode.RECURSIVE);
        rules.add(pBoot);

        PhysicalRule managementSSMMountPoint = new PhysicalRule();
        managementSSMMountPoint.setInclusion(InclusionMode.EXCLUDE);
        managementSSMMountPoint.setPath("/mnt/staging-ssm");
        managementSSMMountPoint.setRecursion(RecursionMode.RECURSIVE);
        rules.add(managementSSMMountPoint);

        // Job Library Path (/opt/dbtk/var/lib)
        PhysicalRule jobLibrary = new PhysicalRule();
        jobLibrary.setInclusion(InclusionMode.EXCLUDE);
        jobLibrary.setPath("/opt/dbtk/var/lib");
        jobLibrary.setRecursion(RecursionMode.RECURSIVE);
        rules.add(jobLibrary);

        // Log file of the forward job
        PhysicalRule jobLog = new PhysicalRule();
        jobLog.setInclusion(InclusionMode.EXCLUDE);
        jobLog.setPath("/opt/dbtk/log/" + forwardLog);
        jobLog.setRecursion(RecursionMode.RECURSIVE);
        rules.add(jobLog);

        // SSM configuration file
        PhysicalRule DTConfigurationFile = new PhysicalRule();
        DTConfigurationFile.setInclusion(InclusionMode.EXCLUDE);
        DTConfigurationFile.setPath("/etc/DT/SSMConfiguration.xml");
        DTConfigurationFile.setRecursion(RecursionMode.RECURSIVE);
        rules.add(DTConfigurationFile);

        return rules;
    }

    @Override
    public void destroy() throws Exception {
        this.lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateReplicationSetDestroy.toString());

        if (null != repsetName && !repsetName.isEmpty()) {
            try {
                jobLog.info("Deleting replication set " + repsetName);
                coreEngineProvider.deleteReverseReplicationSet(repsetName);
            } catch (Exception e) {
                // Failures are logged and swallowed, so the destroy state entry below is still
                // removed.
                jobLog.warn("Unable to delete replication set", e);
            }
        }

        this.lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateReplicationSetDestroy.toString());
    }

    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity) {
        return null;
    }



    @Override
    public String getBuildText() {
        return null;
    }


    @Override
    public String getDestroyText() {
        return null;
    }


    @Override
    public Log getLog() {
        return null;
    }

	@Override
	public void addLowLevelStateForRealizable(String messageId) {
	}

	@Override
	public void updateLowLevelStateForRealizable(String messageId) {
	}

	@Override
	public void updateLowLevelStateForRealizableInError(String messageId) {
	}

}
