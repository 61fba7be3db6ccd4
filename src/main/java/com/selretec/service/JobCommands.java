/*
 * Reads command lines, splits each into a command word and at most two arguments, and dispatches
 * it: listing and inspecting jobs, creating and checking job options, job actions allowed by the
 * job's status flags, snapshot operations and diagnostics collection. Injected services are called
 * directly, and the long activities, verification and snapshots, are polled every 200 ms for at
 * most five minutes. Input XML files are read with DTDs and external entities turned off. Objects
 * are printed inside an element named after their class, using one cached JAXB context per class.
 */
package com.selretec.service;

import com.doubletake.common.contract.LogMessage;
import com.doubletake.common.contract.managmentservice.IManagementService;
import com.doubletake.core.contract.systemstateoperations.CoreSystemState;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.annotations.DoubleTakeAuthenticated;
import com.selretec.common.managementserviceapi.DtInfoCollector;
import com.selretec.common.proxy.ProxyFactory;
import com.selretec.common.proxy.ServerCredentials;
import com.selretec.common.proxy.ServiceGateway;
import com.selretec.common.proxy.VimServiceFactory;
import com.selretec.common.utils.HostInfo;
import com.selretec.credential.CredentialService;
import com.selretec.job.IJob;
import com.selretec.job.JobCache;
import com.selretec.job.states.JobActionMessageId;
import com.selretec.job.verifier.VerificationSystem;
import com.selretec.linuxmanagement.engine.CoreEngineLocal;
import com.selretec.uvra.domain.UvraDaoImpl;
import com.selretec.uvra.job.JobFactory;
import com.selretec.uvra.snapshot.SnapshotManagerLocal;
import com.selretec.vimwrapper.IVimHost;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimService;

import contract.jobs.doubletake.VerificationStep;
import contract.jobs.doubletake.VerificationTaskStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotActivityStatus;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotCreateOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotDeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotListOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotRevertOptions;
import org.datacontract.schemas._2004._07.doubletake_diagnostics.DtInfoCollectionStatus;
import org.datacontract.schemas._2004._07.doubletake_jobs.CreateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.DeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;

import tasks.common.doubletake.ActivityCompletionStatus;
import tasks.common.doubletake.ActivityToken;

/**
 * The job service's typed commands, one a line. Each prints plain lines; contract objects are
 * printed as one line of XML, and contract objects given are read from XML files whose root
 * element is the class's simple name. A failed command prints "error: " and its message.
 */
public class JobCommands {
    /**
     * Pause between two status polls of a verification or snapshot activity.
     */
    private static final long POLL_MILLIS = 200;
    /**
     * Five minutes; after that, the last status read is printed, whatever it is.
     */
    private static final long POLL_LIMIT_MILLIS = 300000;
    /**
     * The only words that jobAction accepts; any other word that execute does not handle is
     * reported as unknown.
     */
    private static final List<String> JOB_ACTIONS = Arrays.asList("start", "stop", "pause", "resume", "failover", "delete",
            "edit", "rename", "reverse", "restore", "move", "update-image");
    /**
     * Static, so instances and threads share it; each class gets its context on first use.
     */
    private static final ConcurrentMap<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

    private final JobCache jobCache;
    private final JobFactory jobFactory;
    private final CredentialService credentialService;
    private final VerificationSystem verificationSystem;
    private final SnapshotManagerLocal snapshotManager;
    private final DtInfoCollector dtInfoCollector;
    private final ProxyFactory proxyFactory;
    private final CoreEngineLocal coreEngineLocal;
    private final VimServiceFactory vimServiceFactory;
    private final HostInfo hostInfo;

    @Inject
    JobCommands(JobCache jobCache, JobFactory jobFactory, CredentialService credentialService,
            VerificationSystem verificationSystem, SnapshotManagerLocal snapshotManager, DtInfoCollector dtInfoCollector,
            @DoubleTakeAuthenticated ProxyFactory proxyFactory, CoreEngineLocal coreEngineLocal,
            VimServiceFactory vimServiceFactory, HostInfo hostInfo) {
        this.jobCache = jobCache;
        this.jobFactory = jobFactory;
        this.credentialService = credentialService;
        this.verificationSystem = verificationSystem;
        this.snapshotManager = snapshotManager;
        this.dtInfoCollector = dtInfoCollector;
        this.proxyFactory = proxyFactory;
        this.coreEngineLocal = coreEngineLocal;
        this.vimServiceFactory = vimServiceFactory;
        this.hostInfo = hostInfo;
    }

    /**
     * Runs the commands read until "quit" or the end of the input.
     */
    public void run(BufferedReader in, PrintStream out) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            // Limit 3 keeps everything after the second word in words[2], so a value with spaces
            // stays whole. Example: "rename j1 my new name" gives rename, j1 and "my new name".
            String[] words = line.trim().split("\\s+", 3);
            // A blank line splits into one empty word and is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("quit")) {
                return;
            }
            // A failing command is printed and reading goes on with the next line; only an
            // IOException from reading ends the loop early.
            try {
                execute(words, out);
            } catch (Exception e) {
                // Prints the exception's toString, so its class name comes before the message.
                out.println("error: " + e);
            }
            // Flushed after every command, failed ones too, so the reader sees each reply at once.
            out.flush();
        }
    }

    /**
     * A missing argument surfaces as an ArrayIndexOutOfBoundsException, which run prints like any
     * other error.
     */
    private void execute(String[] words, PrintStream out) throws Exception {
        String command = words[0];
        if (command.equals("list")) {
            for (IJob job : jobCache.getAllJobs()) {
                // One line per job with id, type, state and name separated by single spaces; the
                // name runs to the end of the line.
                out.println(job.getId() + " " + job.getJobInfo().getJobType() + " " + currentState(job) + " "
                        + job.getJobInfo().getOptions().getName());
            }
        } else if (command.equals("status")) {
            out.println(xml(job(words).getJobInfo().getStatus()));
        } else if (command.equals("create")) {
            create(read(words[1], CreateOptions.class), out);
        } else if (command.equals("verify")) {
            // verify passes its first argument unchanged and takes the options and credentials
            // from the file named second.
            CreateOptions options = read(words[2], CreateOptions.class);
            printVerification(verificationSystem.VerifyJobOptions(words[1], options.getJobOptions(), options.getJobCredentials()), out);
        } else if (command.equals("verify-edit")) {
            // verify-edit checks new options from the file against the existing job named by the
            // id.
            printVerification(verificationSystem.verifyEditJobOptions(job(words).getIdAsGuid(), read(words[2], JobOptions.class)), out);
        } else if (command.equals("recommend")) {
            recommend(read(words[1], CreateOptions.class), out);
        } else if (command.equals("recommend-failover")) {
            out.println(xml(job(words).getRecommendedFailoverOptions()));
        } else if (command.equals("qualify")) {
            out.println(xml(job(words).prepareQualificationResults()));
        } else if (command.equals("log")) {
            for (LogMessage message : job(words).getLogMessages(null, null, null).getLogMessage()) {
                out.println(message.getTimeStamp() + " " + message.getSource() + " " + message.getMessage());
            }
        } else if (command.startsWith("snapshot-")) {
            // Every word starting with "snapshot-" comes here, and snapshot rejects the ones it
            // does not know.
            snapshot(command, words[1], out);
        } else if (command.equals("diag-collect")) {
            out.println(dtInfoCollector.collectDtInfo().getValue());
        } else if (command.equals("diag-status")) {
            diagnosticsStatus(words, out);
        } else if (command.equals("diag-cancel")) {
            dtInfoCollector.cancelDtInfoCollection(guid(words[1]));
            out.println("cancelled " + words[1]);
        } else {
            jobAction(command, words, out);
        }
    }

    private void create(CreateOptions options, PrintStream out) throws Exception {
        IJob job = jobFactory.create(options);
        // A null job means the factory has no builder for the workload type, and nothing is
        // stored.
        if (job == null) {
            out.println("refused: no job for workload type " + options.getJobOptions().getWorkload().getWorkloadTypeName());
            return;
        }
        // Credentials are stored under the new id before createJob, and the job enters the cache
        // only after createJob returns without throwing.
        credentialService.storeCredentials(job.getId(), options.getJobCredentials());
        job.createJob();
        jobCache.cacheJob(job.getId(), job, UvraDaoImpl.CreationMode.PUBLISH);
        out.println("created " + job.getId());
    }

    private void jobAction(String command, String[] words, PrintStream out) throws Exception {
        // Checked first, so an unknown word fails before words[1] is looked up as a job.
        if (!JOB_ACTIONS.contains(command)) {
            throw new IllegalArgumentException("unknown command " + command);
        }
        IJob job = job(words);
        JobStatus status = job.getJobInfo().getStatus();
        // A refusal is printed, not thrown, so it does not begin with "error:".
        if (!allowed(command, status)) {
            out.println("refused: " + command + " is not allowed for " + job.getId() + " in state " + status.getHighLevelState());
            return;
        }
        if (command.equals("start")) {
            // start through edit first record a running action with the job's appliance
            // credentials; rename, reverse, restore, move and update-image call the job directly.
            act(job, JobActionMessageId.JobActionStart).startJob();
        } else if (command.equals("stop")) {
            act(job, JobActionMessageId.JobActionStop).stopJob();
        } else if (command.equals("pause")) {
            act(job, JobActionMessageId.JobActionPause).pauseJob();
        } else if (command.equals("resume")) {
            act(job, JobActionMessageId.JobActionResume).resumeJob();
        } else if (command.equals("failover")) {
            act(job, JobActionMessageId.JobActionFailover).failoverJob(read(words[2], FailoverOptions.class));
        } else if (command.equals("delete")) {
            // Without a file, delete uses default DeleteOptions.
            act(job, JobActionMessageId.JobActionDelete).deleteJob(words.length > 2 ? read(words[2], DeleteOptions.class) : new DeleteOptions());
        } else if (command.equals("edit")) {
            act(job, JobActionMessageId.JobActionEdit).editJob(read(words[2], JobOptions.class));
        } else if (command.equals("rename")) {
            job.renameJob(words[2]);
        } else if (command.equals("reverse")) {
            job.reverseJob(read(words[2], JobCredentials.class));
        } else if (command.equals("restore")) {
            job.restoreJob();
        } else if (command.equals("move")) {
            job.moveJob();
        } else {
            // Only update-image can reach this branch, since the list check leaves no other word.
            job.updateTargetImage();
        }
        // Printed only after the job method returned without throwing.
        out.println(command + " requested for " + job.getId());
    }

    /**
     * The actions the job's status allows, as its monitor last wrote them; an action without such a
     * flag is always allowed, and so is restore, whose flag no state sets.
     */
    private static boolean allowed(String command, JobStatus status) {
        if (command.equals("start")) {
            return status.isCanStart();
        } else if (command.equals("stop")) {
            return status.isCanStop();
        } else if (command.equals("pause")) {
            return status.isCanPause();
        } else if (command.equals("failover")) {
            return status.isCanFailover();
        } else if (command.equals("delete")) {
            return status.isCanDelete();
        } else if (command.equals("edit")) {
            return status.isCanEdit();
        } else if (command.equals("reverse")) {
            return status.isCanReverse();
        }
        return true;
    }

    /**
     * Returns the job so the call chains straight into the action method.
     */
    private IJob act(IJob job, JobActionMessageId action) {
        job.getJobActionHelper().createActionInRunningState(job, action.name(),
                credentialService.getCredentialOfJobBasedOnAppliance(job.getId()));
        return job;
    }

    private void recommend(CreateOptions options, PrintStream out) throws Exception {
        // The source address and login are converted once and used for both the management service
        // proxy and the system state proxy.
        ServerCredentials source = ServiceGateway.svcConnectionParamsToSvrCreds(options.getJobCredentials().getSourceConnectionParameters());
        ServerInfo sourceServerInfo = ((IManagementService) proxyFactory.getProxy(IManagementService.class, source)).getServerInfo();
        String sourceSystemState = ((CoreSystemState) proxyFactory.getProxy(CoreSystemState.class, source)).getSystemStateDefinition();
        // The local engine's server info is passed beside the source's, with the appliance host
        // and the source's system state.
        out.println(xml(jobFactory.getRecommendedJobOptions(options.getJobOptions().getWorkload(), sourceServerInfo,
                coreEngineLocal.getServerInfo(), applianceHost(options.getJobCredentials()), sourceSystemState)));
    }

    /**
     * The hypervisor host that runs this appliance, found with the first of the other connection
     * parameters; null without them.
     */
    private IVimHost applianceHost(JobCredentials credentials) {
        if (credentials.getOtherConnectionParameters() == null
                || credentials.getOtherConnectionParameters().getServiceConnectionParameters().isEmpty()) {
            return null;
        }
        // Only the first of the other connection parameters is used to log in.
        VimService vimService = vimServiceFactory.login(ServiceGateway.svcConnectionParamsToSvrCreds(
                credentials.getOtherConnectionParameters().getServiceConnectionParameters().get(0)));
        // This machine's BIOS GUID is compared with each VM's UUID, ignoring case, host by host;
        // the first host with a match is returned.
        String applianceUuid = hostInfo.getBiosGuid().getValue();
        for (IVimHost host : vimService.getRootHostsMap().values()) {
            for (IVimVm vm : host.retrieveVms()) {
                if (vm.getUuid().equalsIgnoreCase(applianceUuid)) {
                    return host;
                }
            }
        }
        return null;
    }

    private void printVerification(ActivityToken token, PrintStream out) throws InterruptedException, JAXBException {
        long end = System.currentTimeMillis() + POLL_LIMIT_MILLIS;
        VerificationTaskStatus status = null;
        // Polls until the task reports COMPLETED or the limit passes; the last status read is
        // printed either way.
        while (System.currentTimeMillis() < end) {
            try {
                status = verificationSystem.getVerificationStatus(token);
            } catch (RuntimeException notPublishedYet) {
                status = null;
            }
            if (status != null && status.getTask().getStatus() == ActivityCompletionStatus.COMPLETED) {
                break;
            }
            Thread.sleep(POLL_MILLIS);
        }
        // Null when the last poll threw or returned nothing.
        if (status == null) {
            out.println("verification " + token.getId().getValue() + " published nothing");
            return;
        }
        // Steps are printed even if the task did not complete in time, followed by the task status
        // as last read.
        for (VerificationStep step : status.getSteps().getVerificationStep()) {
            out.println("step " + xml(step));
        }
        out.println("verification " + status.getTask().getStatus());
    }

    private void snapshot(String command, String file, PrintStream out) throws Exception {
        ActivityToken token;
        if (command.equals("snapshot-create")) {
            token = snapshotManager.create(read(file, SnapshotCreateOptions.class));
        } else if (command.equals("snapshot-list")) {
            token = snapshotManager.list(read(file, SnapshotListOptions.class));
        } else if (command.equals("snapshot-revert")) {
            token = snapshotManager.revert(read(file, SnapshotRevertOptions.class));
        } else if (command.equals("snapshot-delete")) {
            token = snapshotManager.delete(read(file, SnapshotDeleteOptions.class));
        } else {
            throw new IllegalArgumentException("unknown command " + command);
        }
        long end = System.currentTimeMillis() + POLL_LIMIT_MILLIS;
        // The status is read at least once, so an activity that ends at once is printed without
        // any pause.
        SnapshotActivityStatus status = snapshotManager.getActionStatus(token);
        // Polling goes on only while the status is PENDING or RUNNING and time remains; any other
        // status ends it.
        while (isRunning(status.getActivityStatusEntry().getStatus()) && System.currentTimeMillis() < end) {
            Thread.sleep(POLL_MILLIS);
            status = snapshotManager.getActionStatus(token);
        }
        out.println(xml(status));
    }

    /**
     * Prints the collection's status with the size of each archive chunk it hands out instead of
     * its bytes; the bytes are appended to the file named after the id, if one is.
     */
    private void diagnosticsStatus(String[] words, PrintStream out) throws Exception {
        DtInfoCollectionStatus status = dtInfoCollector.getDtInfoCollectionStatus(guid(words[1]));
        // With a file name, each chunk is appended, so repeated diag-status calls add later chunks
        // after earlier ones.
        for (byte[] chunk : status.getData().getBase64Binary()) {
            out.println("chunk " + chunk.length + " bytes");
            if (words.length > 2) {
                FileUtils.writeByteArrayToFile(new File(words[2]), chunk, true);
            }
        }
        // Clearing the data leaves the printed XML to the status alone, after the chunk lines.
        status.setData(null);
        out.println(xml(status));
    }

    private static boolean isRunning(ActivityCompletionStatus status) {
        return status == ActivityCompletionStatus.PENDING || status == ActivityCompletionStatus.RUNNING;
    }

    private IJob job(String[] words) {
        // Every job command takes the job id as words[1].
        IJob job = jobCache.getJob(words[1]);
        if (job == null) {
            throw new IllegalArgumentException("no job " + words[1]);
        }
        return job;
    }

    /**
     * The simple name of the job's state, or "-" before its first state is entered.
     */
    private static String currentState(IJob job) {
        try {
            return job.getCurrentState();
        } catch (NullPointerException noStateYet) {
            return "-";
        }
    }

    private static Guid guid(String value) {
        Guid guid = new Guid();
        guid.setValue(value);
        return guid;
    }

    private static JAXBContext context(Class<?> type) throws JAXBException {
        // Two threads may both build a context for one class; putIfAbsent keeps the one stored
        // first, and the other is used once and dropped.
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.putIfAbsent(type, context);
        }
        return context;
    }

    private static <T> T read(String fileName, Class<T> type) throws JAXBException, XMLStreamException, IOException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // External entities and DTDs are turned off, so a file cannot pull in other files or
        // expand entity definitions.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        InputStream in = new FileInputStream(new File(fileName));
        try {
            // The declared type, not the root element's name, decides which class is built; the
            // value is taken out of the JAXBElement.
            return context(type).createUnmarshaller().unmarshal(factory.createXMLStreamReader(in), type).getValue();
        } finally {
            // The stream is closed in finally, even when parsing fails.
            in.close();
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static String xml(Object value) throws JAXBException {
        if (value == null) {
            // A null value prints as the word null.
            return "null";
        }
        Marshaller marshaller = context(value.getClass()).createMarshaller();
        // JAXB_FRAGMENT leaves out the XML declaration, so only the element is printed.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        StringWriter text = new StringWriter();
        // Wrapping in a JAXBElement named after the simple class name lets classes without a root
        // annotation be written. Example: a JobStatus prints as <JobStatus>…</JobStatus>.
        marshaller.marshal(new JAXBElement(new QName(value.getClass().getSimpleName()), value.getClass(), value), text);
        return text.toString();
    }
}
