/*
 * A realizable whose build step tells the source-to-target connection's engine that the job is
 * ready for data. It reads the current connection identifiers from the persistent provider and
 * delegates to JobReadyHelper, forbidding loopback for the target route. Destroy and the low-level
 * state hooks do nothing.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.job.serviceproviders.ConnectionRole;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.linuxmanagement.engine.LoopbackPolicy;
import com.selretec.uvra.job.ConnectionIdentifiers;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Signal the connection that the job is ready for data.  This is represented as a realizable.
 */
public class JobReady implements Realizable {
    private JobPersistentProvider jobPersistentProvider;
    private Log jobLog;
    private final CoreEngineProvider coreEngineProvider;
    private String jobId;

    public JobReady(JobPersistentProvider jobPersistentProvider, Log jobLog, CoreEngineProvider coreEngineProvider, String jobId) {
        this.jobPersistentProvider = jobPersistentProvider;
        this.jobLog = jobLog;
        this.coreEngineProvider = coreEngineProvider;
        this.jobId = jobId;
    }

    @Override
    public void build() throws Exception {
        ConnectionRole connectionRole = ConnectionRole.SourceToTargetConnection;
        ConnectionIdentifiers currentConnectionIdentifiers = this.jobPersistentProvider.getConnectionIdentifiers();
        LoopbackPolicy loopbackPolicy = LoopbackPolicy.ProhibitLoopbackForTargetRoute;

        JobReadyHelper.doRobustSettingOfJobReady(jobLog, jobId, coreEngineProvider, connectionRole, currentConnectionIdentifiers, loopbackPolicy);
    }

    @Override
    public void destroy() throws Exception {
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
        return this.jobLog;
    }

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
