/*
 * Tears down a job's replication connection in destroy. It stops mirroring and replication, then
 * deletes the forward connection and, when one is persisted, the reverse connection, asking the
 * engine either to discard or to keep the target queue according to the failover data action.
 * Errors from the engine calls are logged rather than thrown. A low-level state entry is added at
 * the start and removed in a finally block, and the stored connection identifiers are cleared
 * afterwards. Build and the remaining hooks do nothing.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.job.ConnectionIdentifiers;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FailoverDataAction;

public class MirrorAndReplication implements Realizable {
    private Log jobLog;
    private CoreEngineProvider coreEngineProvider;
    private RealizableLevelExtendedLowLevelStateProvider lowlevelProvider;
    private FailoverDataAction failoverDataAction;
    private JobPersistentProvider jobPersistentProvider;

    public MirrorAndReplication(Log jobLog, CoreEngineProvider coreEngineProvider, RealizableLevelExtendedLowLevelStateProvider lowlevelProvider, FailoverDataAction failoverDataAction,
            JobPersistentProvider jobPersistentProvider) {
        this.jobLog = jobLog;
        this.coreEngineProvider = coreEngineProvider;
        this.lowlevelProvider = lowlevelProvider;
        this.failoverDataAction = failoverDataAction;
        this.jobPersistentProvider = jobPersistentProvider;
    }

    @Override
    public void build() throws Exception {
    }

    @Override
    public void destroy() throws Exception {
        // Marks the connection-destroy stage; the finally block removes the same message id
        // whether or not the teardown succeeds.
        lowlevelProvider.addLowLevelStateForRealizable(LowLevelStateMessageId.LowLevelStateEngineConnectionDestroy.toString());
        jobLog.info("Tearing down connection and monitor");
        try {

            jobLog.info("Stop replication and mirroring");
            // Mirroring and replication are stopped before any connection is deleted.
            stopMirroringAndReplication(jobPersistentProvider.getConnectionIdentifiers(), jobLog, coreEngineProvider);
            boolean discardTargetQueue = true;
            // Example: APPLY gives discardTargetQueue false, so queued data on the target is kept;
            // any other action, null included, leaves it true.
            if (this.failoverDataAction == FailoverDataAction.APPLY) {
                discardTargetQueue = false;
            }
            else {
                jobLog.info("Discard queued data");
            }
            jobLog.info("Remove connection and monitor");
            tearDownExistingConnection(jobPersistentProvider.getConnectionIdentifiers(), discardTargetQueue, jobLog, coreEngineProvider, jobPersistentProvider.getRepsetName());
        }
        catch (Exception e) {
            // Failures are logged as warnings and not rethrown, so destroy carries on to the
            // finally block and returns normally.
            jobLog.warn("Error deleting the connection", e);
        }
        finally {
            lowlevelProvider.removeExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateEngineConnectionDestroy.toString());
            // Stores null identifiers under the "Source" label, and does so even when the teardown
            // failed.
            jobPersistentProvider.setConnectionIdentifiers(null,"Source");
        }
    }

    /**
     * Skips both stop calls when there is no valid guid. Each stop call has its own try, so a
     * failure to stop mirroring still lets the replication stop run, and both failures are logged
     * only at info level.
     */
    private void stopMirroringAndReplication(ConnectionIdentifiers connectionIdentifiers, Log jobLog, CoreEngineProvider coreEngineProvider) {
        if (!connectionIdentifiers.hasValidConnectionGuid()) {
            jobLog.info("No connection (guid) for which to stop mirroring and replication.");
            System.out.println();
            return;
        }
        try {
            coreEngineProvider.stopMirroring(connectionIdentifiers.getConnectionGuid());
        } catch (Exception e) {
            jobLog.info("Exception thrown trying to stop mirror. This probably isn't a problem, but the exception was: ", e);
        }
        try {
            coreEngineProvider.stopReplication(connectionIdentifiers.getConnectionGuid());
        } catch (Exception e) {
            jobLog.info("Exception thrown trying to stop replication. This probably isn't a problem, but the exception was: ", e);
        }

    }

    /**
     * Deletes the forward connection first; if that delete throws, the exception goes to the catch
     * in destroy and no reverse deletion is tried.
     */
    private void tearDownExistingConnection(ConnectionIdentifiers connectionIdentifiers, boolean discardTargetQueue, Log jobLog, CoreEngineProvider coreEngineProvider, String repsetName)
            throws Exception {
        if (connectionIdentifiers.hasValidConnectionGuid()) {
            if (discardTargetQueue)
                jobLog.info("Deleting connection " + connectionIdentifiers.getConnectionGuid().getValue() + " at source, while requesting target queue to be discarded.");
            else
                jobLog.info("Deleting connection " + connectionIdentifiers.getConnectionGuid().getValue() + " at source, but leaving target queue intact.");

            coreEngineProvider.deleteConnection(connectionIdentifiers.getConnectionGuid(), discardTargetQueue);
            // The reverse lookup and the reverse delete share one try, so a failure in either is
            // logged the same way and the failover continues.
            ConnectionIdentifiers reverseConnectionIdentifiers = null;
            try {
                reverseConnectionIdentifiers = jobPersistentProvider.getReverseConnectionIdentifiers();
                // A null or guid-less reverse record is skipped without a log line, unlike the
                // forward case, which logs.
                if (reverseConnectionIdentifiers != null && reverseConnectionIdentifiers.hasValidConnectionGuid()) {
                    if (discardTargetQueue)
                        jobLog.info("Deleting connection " + reverseConnectionIdentifiers.getConnectionGuid() + " at source, while requesting target queue to be discarded.");
                    else
                        jobLog.info("Deleting connection " + reverseConnectionIdentifiers.getConnectionGuid() + " at source, but leaving target queue intact.");

                    // Uses the same discard flag as the forward delete.
                    coreEngineProvider.deleteReverseConnection(connectionIdentifiers.getConnectionGuid(), discardTargetQueue);
                }
            }
            catch (Exception e) {
                jobLog.info("There is no reverse connection. Continuing with failing over");
            }
        }
        else {
            jobLog.info("No connection to delete for source.");
        }
    }

    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity) {
        // Verifiers, texts and the log are all null here; destroy logs through the jobLog field
        // instead.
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
    public void addLowLevelStateForRealizable(String extendedLowLevelState) {
    }

    @Override
    public void updateLowLevelStateForRealizable(String extendedLowLevelState) {
    }

    @Override
    public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {
    }

}
