/*
 * Runs one monitoring pass over a UVRA iSCSI job: it syncs the job status with the state driver,
 * probes the target and then the source through the static probe handlers, and lets a
 * ProbeSequencer decide from both results whether to restart the job. Jobs persisted as
 * FailedOver, FailingOver or Deleting skip probing and only have four low-level states cleared and
 * a Nominal overlay set. connectionInfo and targetInfo are filled by the probes and then read by
 * buildJobStatistics and updateJobStats, so the probes must run first within a cycle. The pass
 * ends by handling a job flagged for reconstitution: it is re-protected, stopped for an invalid
 * license, or given an insufficient-credentials overlay.
 */
package com.selretec.uvra.domain;

import com.selretec.common.utils.job.LowLevelStateMessageId;
import com.selretec.common.utils.job.ProductInfoLowLevelStates;
import com.selretec.credential.CredentialService;
import com.selretec.job.domain.EventTuple;
import com.selretec.job.domain.ServerStatus;
import com.selretec.job.states.CoreConnectionDetailsFactory;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.InsufficientCredentialsError;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.Nominal;
import com.selretec.job.states.StartingFailed;
import com.selretec.job.states.Stopped;
import com.selretec.job.states.StoppingFailed;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.states.OverlayStateHandler;
import com.selretec.uvra.job.states.Protecting;
import com.selretec.uvra.job.states.Starting;
import com.selretec.uvra.job.states.Stopping;

import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionDetails;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatistics;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;

public class JobMonitoringDecorator {

    /**
     * Both start null and are set only by the probes or the test hook; while connectionInfo is
     * null, statistics carry no connection details and the status gets permillage -1 and an empty
     * target state.
     */
    private ConnectionInfo connectionInfo = null;
    private ArrayOfTargetStateInfo targetInfo = null;

    private final UvraIScsiJob innerJob;
    private final CredentialService credentialService;
    private final CoreConnectionDetailsFactory coreConnectionDetailsFactory;
    /**
     * Not final because setOverlayHandler can replace it; each cycle hands the current handler to
     * a new ProbeSequencer.
     */
    private OverlayStateHandler overlayStateHandler;

    public JobMonitoringDecorator(
            UvraIScsiJob innerJob,
            CredentialService credentialService,
            CoreConnectionDetailsFactory coreConnectionDetailsFactory,
            OverlayStateHandler overlayStateHandler) {
        this.innerJob = innerJob;
        this.credentialService = credentialService;
        this.coreConnectionDetailsFactory = coreConnectionDetailsFactory;
        this.overlayStateHandler = overlayStateHandler;
    }

    public void setOverlayHandler(OverlayStateHandler overlayStateHandler) {
        this.overlayStateHandler = overlayStateHandler;
    }

    /**
     * Queries target and source health and restarts the job if needed.
     */
    public void doOneRefreshCycle() {
        // Source server info is created lazily by the first cycle that finds it null.
        if (null == innerJob.getSourceServerInfo()) {
            innerJob.initializeSourceServerInfo();
        }
        // A null persisted state matches none of these states, so such a job takes the full
        // probing path.
        if (jobIsInState(HighLevelState.FailedOver) ||
                jobIsInState(HighLevelState.Deleting) ||
                jobIsInState(HighLevelState.FailingOver)) {
            clearLowLevelStates();
            innerJob.setOverlayErrorState(new Nominal(innerJob));
            // Statistics are built before updateJobStats so that both read the same
            // connectionInfo, which no probe has set on this path.
            innerJob.getJobInfo().setStatistics(buildJobStatistics());
            updateJobStatus();
            updateJobStats();
            return;
        }
        updateJobStatus();
        // A fresh sequencer each cycle; it takes the target status first and the source status
        // second.
        ProbeSequencer probeSequencer = new ProbeSequencer(this.innerJob, this.overlayStateHandler);

        ServerStatus targetStatus = probeTargetStatus(probeSequencer);
        ServerStatus sourceStatus = probeSourceAndConnection(probeSequencer);
        probeSequencer.restartJobWhenAllErrorsCleared(targetStatus, sourceStatus);

        this.innerJob.getJobInfo().setStatistics(buildJobStatistics());

        // Reconstitution is considered only after this cycle's probes, restart decision and
        // statistics update.
        reconstituteJobIfNeeded();
        updateJobStats();
    }

    private ServerStatus probeTargetStatus(ProbeSequencer probeSequencer) {
        EventTuple targetEventTuple = TargetProbeHandler.probeTargetEngine(this.innerJob);

        // Kept so buildJobStatistics and updateJobStats can combine it with connectionInfo.
        this.targetInfo = targetEventTuple.targetInfo;

        return probeSequencer.processTargetEvent(targetEventTuple, TargetProbeHandler.getTargetProductInfo());
    }

    private ServerStatus probeSourceAndConnection(ProbeSequencer probeSequencer) {
        EventTuple sourceEngineStatusEventTuple = SourceProbeHandler.checkSourceEngineStatus(this.innerJob);

        // The engine status check runs on every probing cycle, whatever the job state.
        ServerStatus sourceStatusBeforeConnectionChecking = probeSequencer.processSourceEvent(sourceEngineStatusEventTuple);
        ServerStatus sourceStatusAfterConnectionChecking = sourceStatusBeforeConnectionChecking;

        // The full source and connection probe runs only when the state gathers telemetry and the
        // job is not in error because of the source; otherwise connectionInfo keeps its previous
        // value.
        if (this.innerJob.stateShouldGatherTelemetry() && !this.innerJob.jobInErrorBecauseOfSource()) {
            EventTuple sourceEventTuple = SourceProbeHandler.probeSourceAndConnection(this.innerJob);
            this.connectionInfo = sourceEventTuple.connectionInfo;
            sourceStatusAfterConnectionChecking = probeSequencer.processSourceEvent(sourceEventTuple);
        }

        // A NeedRestarting result from the engine check wins over the connection probe: if the
        // engine check gives NeedRestarting and the later probe gives any other status,
        // NeedRestarting is still returned.
        if (sourceStatusBeforeConnectionChecking != ServerStatus.NeedRestarting) {
            return sourceStatusAfterConnectionChecking;
        }
        return sourceStatusBeforeConnectionChecking;
    }

    private void clearLowLevelStates() {
        // Removes the source engine offline, source management offline, invalid activation code
        // and target engine offline states, so a job in failover or deletion shows none of them.
        this.innerJob.getStateDriver().
        removeJobLevelExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateSourceEngineServiceOffline.toString());
        this.innerJob.getStateDriver().
        removeJobLevelExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateSourceManagementServiceOffline.toString());
        this.innerJob.getStateDriver().
        removeJobLevelExtendedLowLevelState(ProductInfoLowLevelStates.LowLevelStateActivationCodeInvalid.toString());
        this.innerJob.getStateDriver().
        removeJobLevelExtendedLowLevelState(LowLevelStateMessageId.LowLevelStateTargetEngineServiceOffline.toString());
    }

    /**
     * Runs at the start of every cycle, before any probe, on both the skip path and the probing
     * path.
     */
    void updateJobStatus() {
        JobStatus jobStatus = this.innerJob.getJobInfo().getStatus();
        this.innerJob.getStateDriver().updateGivenJobStatus(jobStatus);
    }

    void updateJobStats() {
        JobStatus jobStatus = this.innerJob.getJobInfo().getStatus();
        if (null != connectionInfo) {
            CoreConnectionDetails ccd = coreConnectionDetailsFactory.buildCoreConnectionDetails(connectionInfo, targetInfo);
            // The mirror permillage is read as a short and widened to int; the target state is
            // stored as the enum constant's name.
            jobStatus.setPermillageComplete((int)ccd.getMirrorPermillage().shortValue());
            jobStatus.setTargetState(coreConnectionDetailsFactory.toTargetDataState(ccd).name());
        } else {
            // -1 and an empty string mark that no connection information is known.
            jobStatus.setPermillageComplete(-1);
            jobStatus.setTargetState("");
        }
    }

    public JobStatistics buildJobStatistics() {
        JobStatistics jobStats = new JobStatistics();
        if (null != connectionInfo) {
            // Each build also pushes the connection identifiers onto the job, tagged "source".
            this.innerJob.setConnectionIdentifiers(connectionInfo, "source");
            jobStats.setCoreConnectionDetails(coreConnectionDetailsFactory.buildCoreConnectionDetails(connectionInfo, targetInfo));
        }
        return jobStats;
    }

    void reconstituteJobIfNeeded() {
        // With the flag unset, or the job in an error state, nothing happens; in the error case
        // the flag stays set, so a later cycle retries once the error has cleared.
        if (innerJob.getNeedsToBeReconstituted() == false ) {
            return;
        } else if ( this.innerJob.stateIsError() ) {
            return;
        } else {
            this.innerJob.getLog().info("Reconstituting job "+this.innerJob.getName());
            // The target engine offline state is cleared before the credential check, even if
            // reconstitution stops there.
            this.innerJob.getStateDriver().removeJobLevelExtendedLowLevelState(
                    LowLevelStateMessageId.LowLevelStateTargetEngineServiceOffline.toString());
            if (!validCredentials()) {
                // The flag stays set so the next cycle retries; the overlay and its log line are
                // applied only once, not on every failing cycle.
                this.innerJob.setNeedsToBeReconstituted(true);
                if (!this.innerJob.isInsufficientCredentialsError()) {
                    this.innerJob.getLog().info("Credentials are not valid. Please update them.");
                    this.innerJob.setOverlayErrorState(new InsufficientCredentialsError(this.innerJob));
                }
                return;
            }
            // The appliance license is checked before the source license; either being invalid
            // stops the job and leaves the reconstitution flag set, so the checks repeat on every
            // cycle.
            if (!this.innerJob.getDao().isLicenseValid()) {
                setJobInStoppedState("Appliance");
            } else if (!this.innerJob.isSourceLicenseValid()) {
                setJobInStoppedState("Source");
            } else {
                this.innerJob.getLog().info("Attempting to re-protect job " + innerJob.getName());
                // Starting leads to Protecting on success and StartingFailed on failure; the flag
                // is cleared before the transition is queued, so a later cycle does not queue it
                // again.
                JobStateBase reconstitutedState = new Starting(this.innerJob, new Protecting(this.innerJob),
                        new StartingFailed(this.innerJob));
                this.innerJob.setNeedsToBeReconstituted(false);
                this.innerJob.getStateDriver().enqueueStateTransition(reconstitutedState);
            }
        }
    }

    private void setJobInStoppedState(String machine) {
        // The guard keeps repeated cycles from queuing another stop while the job is already
        // stopping or stopped.
        if ( !innerJob.currentStateIs( Stopping.class ) && !innerJob.currentStateIs( Stopped.class ) ) {
            this.innerJob.getLog().info(machine + " license is invalid, job " + this.innerJob.getName() + " will be stopped.");
            JobStateBase reconstitutedState = new Stopping(this.innerJob, new Stopped(this.innerJob),
                    new StoppingFailed(this.innerJob));
            this.innerJob.getStateDriver().enqueueStateTransition(reconstitutedState);
        }
    }

    private boolean jobIsInState(HighLevelState state) {
        // The persisted high-level value is a string and is compared with the enum constant's
        // name.
        return this.innerJob.getPersistedJobState() != null
                && this.innerJob.getPersistedJobState().getHighLevel().equals(state.toString());
    }

    private boolean validCredentials() {
        // Credentials count as valid exactly when the credential service's product-info lookup for
        // this job returns true.
        if (!credentialService.getProductInfoToVerifyCredentials(this.innerJob)) {
            return false;
        }
        return true;
    }

    //This method is for test use only
    void forceConnectionInfoForTest(ConnectionInfo forced) {
        connectionInfo = forced;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

}
