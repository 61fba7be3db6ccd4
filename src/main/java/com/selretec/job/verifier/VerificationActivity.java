/*
 * Runs a job's verifiers in parallel and publishes their combined progress as one activity. The
 * constructor creates a random activity token, gets the verifiers from the factory and publishes
 * an empty RUNNING status. run numbers the verifiers from 0, records each one's initial step and
 * submits it to a thread pool. Verifiers report progress through updateVerificationStep, which
 * queues a JAXB copy. run drains the queue and republishes after every update until no verifier is
 * active and nothing is queued. It then publishes COMPLETED.
 */
package com.selretec.job.verifier;

import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.credential.CredentialService;
import com.selretec.job.IVerifierFactory;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.ArrayOfVerificationStep;
import contract.jobs.doubletake.VerificationStep;
import contract.jobs.doubletake.VerificationTaskStatus;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBSource;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;
import org.datacontract.schemas._2004._07.system.DateTimeOffset;

import tasks.common.doubletake.ActivityCompletionStatus;
import tasks.common.doubletake.ActivityStatusEntry;
import tasks.common.doubletake.ActivityToken;

public class VerificationActivity {
    private static Log log = LoggingManager.getStaticLogger(VerificationActivity.class);

    /**
     * run sets this to null at its end, and later publishing needs it, so run must be called at
     * most once per instance.
     */
    private VerificationSystem verificationSystem;
    private final ActivityToken activityToken;
    /**
     * A cached pool starts a thread for each submitted verifier when no idle thread is free, so no
     * verifier waits behind another.
     */
    private final ExecutorService verifierPool;
    /**
     * Receives step copies from the threads that report progress; run drains it on its own thread,
     * and the thread-safe queue means neither side needs a lock.
     */
    private final BlockingQueue<VerificationStep> pendingUpdatedVerificationSteps;
    /**
     * Maps step number to verifier class name for each verifier that has not yet sent a
     * non-IN_PROGRESS update. run keeps looping while this map is not empty.
     */
    private final ConcurrentHashMap<Integer, String> activeVerifiers;
    private List<Verifier> verifiers;
    /**
     * When false, the job's stored credentials are removed once verification completes.
     */
    private boolean isEdit;
	private IVerifierFactory verifierFactory;
	private CredentialService credentialService;

    public VerificationActivity(VerificationSystem verificationSystem, JobOptions jobOptions,
            JobCredentials jobCredentials, IVerifierFactory verifierFactory, boolean isEdit, String jobId,
            CredentialService credentialService) throws Exception {

        this.verificationSystem = verificationSystem;
        this.verifierFactory = verifierFactory;
        this.isEdit = isEdit;
        this.credentialService = credentialService;

        // A fresh random UUID gives each verification activity its own token.
        Guid tmpGuid = new Guid();
        tmpGuid.setValue(UUID.randomUUID().toString());

        ActivityToken tmpActivityToken = new ActivityToken();
        tmpActivityToken.setId(tmpGuid);
        tmpActivityToken.setActivityNameId("Job Verification (UVRA)");
        activityToken = tmpActivityToken;

        verifierPool = Executors.newCachedThreadPool();
        pendingUpdatedVerificationSteps = new LinkedBlockingQueue<VerificationStep>();
        activeVerifiers = new ConcurrentHashMap<Integer, String>();

        // The factory receives this instance, which gives it a way to hand the verifiers something
        // to report their steps to.
        verifiers = verifierFactory.getVerifiers(jobOptions, this, this.isEdit, jobCredentials, jobId);

        // Make an initial status update with no verification tasks
        VerificationTaskStatus status = new VerificationTaskStatus();
        ActivityStatusEntry activityStatusEntry = new ActivityStatusEntry();

        // Activity Status Duration
        Duration durationMilliSeconds = DatatypeFactory.newInstance().newDuration(0L);
        com.microsoft.schemas._2003._10.serialization.Duration duration = new com.microsoft.schemas._2003._10.serialization.Duration();
        duration.setValue(durationMilliSeconds);
        activityStatusEntry.setDuration(duration);
        // Activity Status MessageParams
        ArrayOfstring msgParams = new ArrayOfstring();
        activityStatusEntry.setMessageFormatParameters(msgParams);
        // Activity Status MessageID
        activityStatusEntry.setMessageId("VERIFICATIONSTATUSMESSAGEID");
        // Activity Status Requestor Username
        activityStatusEntry.setRequesterUserName("VERIFICATIONSTATUSUSERNAME");
        // Activity Status Status
        activityStatusEntry.setStatus(ActivityCompletionStatus.RUNNING);
        // Activity Status Identifier
        activityStatusEntry.setToken(activityToken);

        status.setTask(activityStatusEntry);

        ArrayOfVerificationStep steps = new ArrayOfVerificationStep();
        status.setSteps(steps);

        // Published before any verifier runs, so observers see the activity as RUNNING with an
        // empty step list.
        verificationSystem.cloneAndPublishStatus(activityToken, status);
    }

    public ActivityToken getActivityToken() {
        return activityToken;
    }

    /**
     * Replaces the status's task entry with a new RUNNING entry. Its duration is the time elapsed
     * since startTimeMillis, and it is timestamped now. The update is then placed in the step list
     * at its own index: an index below the list size overwrites, an index equal to the size
     * appends, and a larger index is only logged and dropped. For example, with 2 steps, index 1
     * replaces, index 2 appends and index 3 is dropped.
     */
    private void injectUpdateIntoStatus(VerificationTaskStatus status, long startTimeMillis,
            VerificationStep update) throws DatatypeConfigurationException {

        ActivityStatusEntry activityStatusEntry = new ActivityStatusEntry();

        // Activity Status Duration
        long currentTimeMillis = System.currentTimeMillis();
        // Elapsed milliseconds since run began, for example 2500 for an update 2.5 s after the
        // start.
        Duration durationMilliSeconds = DatatypeFactory.newInstance().newDuration(currentTimeMillis - startTimeMillis);
        com.microsoft.schemas._2003._10.serialization.Duration duration = new com.microsoft.schemas._2003._10.serialization.Duration();
        duration.setValue(durationMilliSeconds);
        activityStatusEntry.setDuration(duration);
        // Activity Status MessageParams
        ArrayOfstring msgParams = new ArrayOfstring();
        activityStatusEntry.setMessageFormatParameters(msgParams);
        // Activity Status MessageID
        activityStatusEntry.setMessageId("VERIFICATIONSTATUSMESSAGEID");
        // Activity Status Requestor Username
        activityStatusEntry.setRequesterUserName("VERIFICATIONSTATUSUSERNAME");
        // Activity Status Status
        activityStatusEntry.setStatus(ActivityCompletionStatus.RUNNING);
        // Activity Status Timestamp
        DateTimeOffset dto = new DateTimeOffset();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTimeMillis);
        try {
            // Calendar months count from 0 and XML months from 1, hence the +1. The final 0 sets a
            // timezone offset of zero minutes.
            XMLGregorianCalendar xgc = DatatypeFactory.newInstance()
                    .newXMLGregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND), 0);
            dto.setDateTime(xgc);
            activityStatusEntry.setTimeStamp(dto);
        } catch (Exception e) {
            // A timestamp failure is only logged, and the entry is kept without a timestamp.
            log.warn("Error setting timestamp for verification step update.",e);
        }

        activityStatusEntry.setToken(activityToken);

        status.setTask(activityStatusEntry);

        if (update.getIndex() < status.getSteps().getVerificationStep().size()) {
            status.getSteps().getVerificationStep().set(update.getIndex(), update);
        } else if (update.getIndex() == status.getSteps().getVerificationStep().size()) {
            status.getSteps().getVerificationStep().add(update);
        } else {
            log.warn("Programmer error recording status info for verification step number "
                    + update.getIndex() + ", " + status.getSteps().getVerificationStep().size());
        }
    }

    /**
     * Assigns consecutive step numbers after lastUsedStepNumber, starts each verifier and returns
     * the last number used. Starting from -1 with three verifiers gives steps 0, 1 and 2 and
     * returns 2.
     */
    private int spawnVerifiers(List<Verifier> verifiers, int lastUsedStepNumber, VerificationTaskStatus status,
            long startTimeMillis) throws DatatypeConfigurationException {

        for (final Verifier verifier : verifiers) {
            lastUsedStepNumber++;
            verifier.setStepNumber(lastUsedStepNumber);
            spawnVerifier(verifier, status, startTimeMillis);
        }

        return lastUsedStepNumber;
    }

    /**
     * Computes and records the verifier's initial step in status and marks the verifier active
     * before submitting it, so the verifier already counts toward run's wait loop when it starts.
     */
    private void spawnVerifier(Verifier verifier, VerificationTaskStatus status, long startTimeMillis)
            throws DatatypeConfigurationException {

        final Verifier currentLogic = verifier;

        // Computed on the calling thread, before the verifier's own logic starts on the pool.
        VerificationStep initialUpdate = currentLogic.computeInitialUpdate();

        Runnable doThisLogic = new Runnable() {
            @Override
            public void run() {
                currentLogic.run();
            }
        };

        injectUpdateIntoStatus(status, startTimeMillis, initialUpdate);

        // With putIfAbsent, a repeated step number keeps the class name that was registered first.
        activeVerifiers.putIfAbsent(verifier.getStepNumber(), verifier.getClass().getSimpleName());

        verifierPool.submit(doThisLogic);
    }

    /**
     * Deep-copies a step by wrapping it as a JAXB source and unmarshalling it back, so the copy
     * shares no objects with the original. It builds a new JAXBContext on every call.
     */
    VerificationStep cloneVerificationStep(VerificationStep step) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(VerificationStep.class);

        VerificationStep result = jaxbContext.createUnmarshaller()
                .unmarshal(
                        new JAXBSource(jaxbContext, new JAXBElement<VerificationStep>(new QName(
                                "http://comp.namespace/version", "VerificationStep"),
                                VerificationStep.class, step)), VerificationStep.class).getValue();

        return result;
    }

    /**
     * Queues a copy, not the caller's object, so later changes the caller makes to its step do not
     * reach what run publishes.
     */
    public void updateVerificationStep(VerificationStep step) throws JAXBException {
        VerificationStep clone = cloneVerificationStep(step);
        pendingUpdatedVerificationSteps.add(clone);
    }

    /**
     * Blocks the calling thread until every verifier has sent a final update and every queued
     * update has been published. It then publishes COMPLETED and, unless this is an edit, removes
     * the job's credentials.
     */
    public void run() throws InterruptedException, JAXBException, DatatypeConfigurationException {

        VerificationTaskStatus status = new VerificationTaskStatus();

        ArrayOfVerificationStep steps = new ArrayOfVerificationStep();
        status.setSteps(steps);

        log.info("Verifying the given job " + verifierFactory.getUnpublishedJobId());
        long startTimeMillis = System.currentTimeMillis();

        // Starting at -1 makes the first verifier step 0.
        int lastUsedStepNumber = -1;
        lastUsedStepNumber = spawnVerifiers(verifiers, lastUsedStepNumber, status, startTimeMillis);

        // Loops while any verifier is active or any update is still queued. With no verifiers the
        // body runs once, waits 500 ms and exits.
        do {
            // The wait is capped at 500 ms so the exit condition is rechecked even when no update
            // arrives.
            VerificationStep update = pendingUpdatedVerificationSteps.poll(500L, TimeUnit.MILLISECONDS);

            if (update != null) {

                // Any status other than IN_PROGRESS ends that verifier's activity, and its active
                // entry is removed by the step's index.
                if (update.getStatus() != VerificationStatus.IN_PROGRESS) {
                    log.info("Finished " + update.getId() + " : " + update.getStatus().toString());
                    activeVerifiers.remove(update.getIndex());
                }

                // Update status
                injectUpdateIntoStatus(status, startTimeMillis, update);
                // Every update is published, including in-progress ones.
                verificationSystem.cloneAndPublishStatus(activityToken, status);
            }
        } while (!(activeVerifiers.isEmpty() && pendingUpdatedVerificationSteps.isEmpty()));

        // The final publish reuses the last task entry with its status switched to COMPLETED.
        // With no verifiers there is no task entry yet, so one is built here.
        if (status.getTask() == null) {
            ActivityStatusEntry activityStatusEntry = new ActivityStatusEntry();
            com.microsoft.schemas._2003._10.serialization.Duration duration = new com.microsoft.schemas._2003._10.serialization.Duration();
            duration.setValue(DatatypeFactory.newInstance().newDuration(System.currentTimeMillis() - startTimeMillis));
            activityStatusEntry.setDuration(duration);
            activityStatusEntry.setMessageFormatParameters(new ArrayOfstring());
            activityStatusEntry.setMessageId("VERIFICATIONSTATUSMESSAGEID");
            activityStatusEntry.setRequesterUserName("VERIFICATIONSTATUSUSERNAME");
            activityStatusEntry.setToken(activityToken);
            status.setTask(activityStatusEntry);
        }
        // This changes the existing entry in place, so its duration and timestamp stay those of
        // the last update.
        status.getTask().setStatus(ActivityCompletionStatus.COMPLETED);
        verificationSystem.cloneAndPublishStatus(activityToken, status);
        log.info("Completed verifying the job " + verifierFactory.getUnpublishedJobId() + ".");

        if (!isEdit) {
            // Credentials are removed only when not editing, keyed by the factory's unpublished
            // job id.
            credentialService.removeCredentialsOfJob(verifierFactory.getUnpublishedJobId());
        }

        verificationSystem = null;
    }
}
