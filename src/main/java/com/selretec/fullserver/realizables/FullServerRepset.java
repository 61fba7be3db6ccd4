/*
 * Creates and deletes the forward replication set for a full-server job on the source machine. The
 * set name is fixed at construction as jobType_jobId, for example FS_42. build saves that name in
 * the job's persistent state and passes it to CoreEngineProvider for creation, and destroy passes
 * it again for deletion. Both build and destroy bracket their work with an extended low-level
 * state entry from the injected lowlevelProvider, so progress and failures are visible while the
 * step runs.
 */
package com.selretec.fullserver.realizables;

import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.realizables.Realizable;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.ReplicationSetUsageType;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FullServerRepset implements Realizable {
    private Log             jobLog;
    private String          jobType, jobId;
    private JobPersistentProvider jobPersistentProvider;
    private CoreEngineProvider coreEngineProvider;
    private String repsetName;
    private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;
    /**
     * Path rules supplied by the caller; build logs each one and hands the whole array to
     * createReplicationSet without filtering or changing it.
     */
    private ArrayOfPhysicalRule      arrayOfPhysicalRule;

    
    public FullServerRepset(Log log, String jobId, JobPersistentProvider jobPersistentProvider, CoreEngineProvider coreEngineProvider, ArrayOfPhysicalRule arrayOfPhysicalRule, String jobType, RealizableLevelExtendedLowLevelStateProvider lowlevelProvider) {
        jobLog = log;
        this.coreEngineProvider  = coreEngineProvider;
        this.arrayOfPhysicalRule = arrayOfPhysicalRule;
        this.jobType = jobType;
        this.jobId = jobId;
        // String concatenation never yields null and the result always contains the underscore, so
        // the null-or-empty check in destroy passes for every instance of this class.
        this.repsetName = this.jobType + "_" + this.jobId;
        this.lowlevelProvider = lowlevelProvider;
        this.jobPersistentProvider = jobPersistentProvider;
    }

    @Override
    public void build() throws Exception {

        // The build entry is opened before any work; on success it is removed at the end, and on a
        // creation failure it is kept and marked ERROR instead.
        this.lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateReplicationSetBuild.toString());

        // The name is persisted before the creation attempt, so it is recorded even if
        // createReplicationSet later fails.
        jobPersistentProvider.setRepsetName(this.repsetName); /* setting the repset name in job's persistent state */

        jobLog.info(
                "Creating replication set " + this.repsetName + 
                " on machine : " +
                coreEngineProvider.getSourceIPAddress());

        try {
            buildRepsetLinux(repsetName);
        } catch (Exception e) {
            // The entry is flagged ERROR rather than removed, and the original exception is
            // rethrown so the caller still sees the failure.
            this.lowlevelProvider.updateExtendedLowLevelStateHealth(LowLevelStateMessageId.LowLevelStateReplicationSetBuild.toString(), Health.ERROR);
            throw e;
        }

        this.lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateReplicationSetBuild.toString());
    }

    private void buildRepsetLinux(String repsetName) throws Exception {

        final String REPSET_TYPE = ReplicationSetUsageType.NORMAL.value(); 
        
        // Logging only; the loop reads each rule's path, inclusion and recursion mode and changes
        // nothing.
        for (PhysicalRule pR : arrayOfPhysicalRule.getPhysicalRule()) {
            jobLog.info("Path : " + pR.getPath()+ "  Inclusion Mode : " + pR.getInclusion()+ "  Recusion Mode : " + pR.getRecursion());
        }

        /* Invoke API to create repset */
        coreEngineProvider.createReplicationSet(repsetName, REPSET_TYPE, arrayOfPhysicalRule);
    }

    @Override
    public void destroy() throws Exception {
        this.lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateReplicationSetDestroy.toString());

        // Deletion failures are only logged as warnings, so destroy still completes and the
        // destroy state entry is removed even when the set could not be deleted.
        if (null != repsetName && !repsetName.isEmpty()) {
            try {
                jobLog.info("Deleting replication set " + repsetName + 
                " from machine : " + coreEngineProvider.getSourceIPAddress());
                coreEngineProvider.deleteReplicationSet(repsetName);
            } catch (Exception e) {
                jobLog.warn("Unable to delete replication set " + repsetName + " for job " + jobId, e);
            }
        }

        this.lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateReplicationSetDestroy.toString());
    }
    
    @Override
    public List<Verifier> getVerifiers(VerificationActivity va) {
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
