/*
 * Drives Lvra jobs through the service's text commands and checks what each step leaves on the
 * source's engine connections, in the hypervisor inventory, in the datastore folder and in the
 * state and log directories. Each test creates a job through created, which also takes it out of
 * its monitors. It then puts the job in Provisioning through provision, which enqueues the chain
 * Provisioning, Starting, Protecting directly on the job. Status checks go through awaitAllowed,
 * which polls the status command until it prints the exact run of can-flags that allowed builds.
 */
package com.selretec.service;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;
import com.selretec.common.proxy.ServerCredentials;
import com.selretec.common.proxy.VimServiceFactory;
import com.selretec.common.utils.HostInfo;
import com.selretec.common.utils.persistence.CredentialStore;
import com.selretec.job.states.JobActionMessageId;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.ProvisioningFailed;
import com.selretec.job.states.StartingFailed;
import com.selretec.uvra.job.UvraIScsiJob;
import com.selretec.uvra.job.states.Protecting;
import com.selretec.uvra.job.states.Provisioning;
import com.selretec.uvra.job.states.Starting;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimService;
import com.selretec.vimwrapper.VimVmdkProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.io.FileUtils;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.TransmissionMode;
import org.junit.Rule;
import org.junit.Test;

/**
 * The Lvra job through the service's commands. No activation is valid here, so its start is
 * refused and its monitor would stop it; the tests begin behind those checks, with the job out of
 * its monitor and put in Provisioning, the state that an allowed start enters. The example's job
 * stops in Provisioning where its disks must show up on this machine as SCSI disks; a job without
 * volumes runs the whole chain, and the later actions run on it. Each test stays within the 30 s
 * after the service's start, when the licence validator stops every started job.
 */
public class LvraLifecycleTest {
    /**
     * The can-flags in the order status prints them; allowed writes one flag for each, so a status
     * matches only when all ten are adjacent and in this order.
     */
    private static final String[] ACTIONS = { "Delete", "Edit", "Failback", "Failover", "Pause", "Restore", "Reverse",
            "Start", "Stop", "UndoFailover" };

    /**
     * A new harness for each test: fresh state, log and datastore folders and a newly started
     * service, stopped after the test, while the remote servers keep running for the whole test
     * run.
     */
    @Rule
    public ServiceHarness service = new ServiceHarness();

    @Test
    public void aStartIsRefusedWithoutActivationAndBehindTheCheckProvisioningRunsUpToTheScsiScan() throws Exception {
        String id = created(service.exampleText("lvra-create.xml"));
        // In Created only Delete and Edit are offered; the refused start below is the command
        // loop's side of the same missing Start flag.
        awaitAllowed(id, "Delete", "Edit");
        assertEquals("refused: start is not allowed for " + id + " in state Created\n", service.run("start " + id));

        provision(id);

        // The log is read once it shows the scan starting, and the slot assignment must already be
        // in that same output.
        assertThat(service.await("log " + id, "Begin looking for SCSI device files."),
                containsString("Disk / gets appliance SCSI slot 0:1 and replica SCSI slot 0:1"));
        // Both disks of the replica, in the sorted order that disks returns: the boot disk at 0:0
        // and the data disk at 0:1.
        List<String> disks = Arrays.asList("0:0 [ds1] source1_Replica/source1_Replica__boot.vmdk",
                "0:1 [ds1] source1_Replica/source1_Replica__.vmdk");
        assertEquals(disks, disks(hypervisor().retrieveVmByName("source1_Replica")));
        // The VM found by this machine's BIOS GUID is the inventory's "appliance", so the
        // appliance carries the replica's disks at the same slots.
        assertEquals(disks, disks(hypervisor().retrieveVmByUuid(new HostInfo().getBiosGuid().getValue())));
        // The data disk file is created at full size: 20480L << 20 is 20480 × 1,048,576 =
        // 21,474,836,480 bytes.
        assertEquals(20480L << 20, new File(service.getDatastore(), "source1_Replica/source1_Replica__.vmdk").length());
        assertThat(service.run("list"), containsString(id + " UVRA Provisioning"));
        ((UvraIScsiJob) service.job(id)).getStateDriver().stopRunLoop();
    }

    @Test
    public void behindTheCheckAJobWithoutVolumesIsProtectedAndItsTransmissionPausedAndResumed() throws Exception {
        String id = created(withoutVolumes());
        provision(id);
        // Failover, Pause and Stop being offered marks Protecting, and the source's engine then
        // reports the job's transmission started.
        awaitAllowed(id, "Delete", "Edit", "Failover", "Pause", "Stop");
        assertEquals(TransmissionMode.STARTED, connection(id).getStatus().getTransmissionMode());
        assertEquals("source1_Replica", hypervisor().retrieveVmByName("source1_Replica").getName());

        // A resume while Protecting is not a valid transition: the log records it as disallowed
        // and the status stays Protecting.
        service.run("resume " + id);
        assertThat(service.await("status " + id, "Disallowing state transition to: Resuming"),
                containsString("<highLevelState>Protecting</highLevelState>"));

        // The pause is accepted at once; the flags then trade Pause for Start and the connection
        // reports PAUSED.
        assertEquals("pause requested for " + id + "\n", service.run("pause " + id));
        awaitAllowed(id, "Delete", "Edit", "Failover", "Start", "Stop");
        assertEquals(TransmissionMode.PAUSED, connection(id).getStatus().getTransmissionMode());
        // A second pause is refused because Paused no longer offers it.
        assertEquals("refused: pause is not allowed for " + id + " in state Paused\n", service.run("pause " + id));

        // A resume from Paused is allowed, unlike one from Protecting, and transmission reports
        // STARTED again.
        service.run("resume " + id);
        service.await("log " + id, "Resumed job " + id);
        assertEquals(TransmissionMode.STARTED, connection(id).getStatus().getTransmissionMode());
    }

    @Test
    public void aStopDeletesTheConnectionAndAStartFromStoppedCreatesANewOne() throws Exception {
        String id = created(withoutVolumes());
        provision(id);
        awaitAllowed(id, "Delete", "Edit", "Failover", "Pause", "Stop");
        // The GUID identifies the connection; the one made by the later start must differ from it.
        String first = connection(id).getGuid().getValue();

        service.run("stop " + id);
        service.await("list", id + " UVRA Stopped");
        // The stop removed the job's connection from the source engine: no replication set ending
        // in the id remains.
        assertTrue(ServiceHarness.connections(id).isEmpty());
        awaitAllowed(id, "Delete", "Edit", "Failover", "Start");

        // The start from Stopped goes through the command, since the flags now offer Start, and it
        // ends in Protecting.
        service.run("start " + id);
        service.await("list", id + " UVRA Protecting");
        assertNotEquals(first, connection(id).getGuid().getValue());
    }

    @Test
    public void anEditRenamesTheJobAndSetsTheConnectionsCompressionAndARenameMovesItsLog() throws Exception {
        String createOptions = withoutVolumes();
        String id = created(createOptions);
        protecting(id);
        // JobOptions built from the jobOptions part of the create options, with the job's name
        // changed and compression level -1 raised to 2.
        File jobOptions = service.file("options.xml", ServiceHarness.part(createOptions, "jobOptions").replace("source1 to hv-a", "renamed job")
                .replace("<level>-1</level>", "<level>2</level>"));

        // The edit is only requested here; the list line below waits for it to take effect.
        assertEquals("edit requested for " + id + "\n", service.run("edit " + id + " " + jobOptions));

        service.await("list", id + " UVRA Protecting renamed job");
        // The new compression level reaches the engine connection on the source.
        assertEquals(2, connection(id).getConfiguration().getCompressionLevel().getLevel());
        // The log file is named id(name).log with the name's space written as %20, so "renamed
        // job" gives "renamed%20job".
        assertTrue(new File(service.getLogDirectory(), id + "(renamed%20job).log").isFile());
        assertEquals("rename requested for " + id + "\n", service.run("rename " + id + " other name"));
        // After the rename, the file under the new name holds the rename's own log line, so the
        // log followed the name.
        assertThat(FileUtils.readFileToString(new File(service.getLogDirectory(), id + "(other%20name).log"), StandardCharsets.UTF_8),
                containsString("Renamed job log file"));
    }

    @Test
    public void aFailoverEndsReplicationAndFailsWhereTheSysprepFindsNoBootDiskAndADeleteRemovesTheRest() throws Exception {
        String id = created(withoutVolumes());
        protecting(id);

        // The failover ends with an error in FailingOver that names bootDisk, and only Delete
        // stays offered.
        service.run("failover " + id + " " + service.failoverOptions());

        assertThat(awaitAllowed(id, "Delete"), containsString("Error in FailingOver state : bootDisk"));
        // Replication has ended even though the failover failed: the source holds no connection
        // for the job.
        assertTrue(ServiceHarness.connections(id).isEmpty());

        // deleteReplica true makes the delete also remove the replica VM from the hypervisor.
        service.run("delete " + id + " " + service.file("delete.xml", "<DeleteOptions><deleteReplica>true</deleteReplica></DeleteOptions>"));

        service.await("status " + id, "no job " + id);
        // The delete removes the job's Job<id>.xml state file and the source credentials stored
        // under its id.
        assertFalse(new File(service.getStateDirectory(), "Job" + id + ".xml").exists());
        assertNull(new CredentialStore(service.getStateDirectory()).find(id, "source"));
        try {
            // retrieveVmByName throws NoSuchElementException once the VM is gone, which is the
            // passing path.
            hypervisor().retrieveVmByName("source1_Replica");
            fail("the replica is left");
        } catch (NoSuchElementException deleted) {
        }
    }

    @Test
    public void aJobWhoseProvisioningOrStartingFailedMayOnlyBeDeleted() throws Exception {
        // With failStates=Provisioning the job ends with health Error in Provisioning, and only
        // Delete is offered.
        service.testConfiguration("failStates=Provisioning\n");
        String provisioning = created(withoutVolumes());
        provision(provisioning);
        assertThat(service.await("status " + provisioning, "<health>Error</health><highLevelState>Provisioning</highLevelState>"),
                containsString(allowed("Delete")));
        // Start stays refused in the failed state, so Delete is the only way out.
        assertEquals("refused: start is not allowed for " + provisioning + " in state Provisioning\n", service.run("start " + provisioning));
        service.run("delete " + provisioning);
        service.await("status " + provisioning, "no job");

        // A second configuration goes to a new file, as the first is never rewritten; this time
        // provisioning passes and Starting fails.
        service.testConfiguration("failStates=Starting\n");
        String starting = created(withoutVolumes());
        provision(starting);
        assertThat(service.await("status " + starting, "<health>Error</health><highLevelState>Starting</highLevelState>"),
                containsString(allowed("Delete")));
        service.run("delete " + starting);
        service.await("status " + starting, "no job");
    }

    private String withoutVolumes() throws IOException {
        // (?s) lets . match line breaks, and the greedy .* runs from the first <volumes> to the
        // last </volumes>, so every volume is dropped.
        return service.exampleText("lvra-create.xml").replaceAll("(?s)<volumes>.*</volumes>", "<volumes/>");
    }

    private String created(String createOptions) throws Exception {
        // create.xml is overwritten for each job; the id comes from the create command's output.
        String id = service.create(service.file("create.xml", createOptions));
        service.unmonitored(id);
        service.await("list", id + " UVRA Created");
        return id;
    }

    /**
     * Puts the job in Provisioning, as its start does once the licence check allows it, with the
     * start action recorded as the start command records it.
     */
    private void provision(String id) throws Exception {
        UvraIScsiJob job = (UvraIScsiJob) service.job(id);
        job.getJobActionHelper().createActionInRunningState(job, JobActionMessageId.JobActionStart.name(), null);
        // Provisioning leads to Starting, or to ProvisioningFailed on failure; Starting leads to
        // Protecting or to StartingFailed; Provisioning uses the LUN manager of the job's DAO.
        JobStateBase provisioning = new Provisioning(job, new Starting(job, new Protecting(job), new StartingFailed(job)),
                new ProvisioningFailed(job), job.getDao().getLunManager());
        provisioning.setIsUserAction(true);
        // Only enqueued: the job's state driver runs the chain, so callers poll the status for the
        // outcome.
        job.enqueueStateTransition(provisioning);
    }

    private String protecting(String id) throws Exception {
        provision(id);
        // Returns the first status that shows Protecting, by which time the whole chain has run.
        return service.await("status " + id, "<highLevelState>Protecting</highLevelState>");
    }

    /**
     * The flags of a status that allows the actions named, and no other.
     */
    private static String allowed(String... actions) {
        StringBuilder flags = new StringBuilder();
        for (String action : ACTIONS) {
            // For allowed("Delete") the text begins
            // <canDelete>true</canDelete><canEdit>false</canEdit> and sets the other eight flags
            // to false.
            flags.append("<can" + action + ">" + Arrays.asList(actions).contains(action) + "</can" + action + ">");
        }
        return flags.toString();
    }

    private String awaitAllowed(String id, String... actions) throws Exception {
        // Returns the status output that carries the flags, so a caller can check further text in
        // it.
        return service.await("status " + id, allowed(actions));
    }

    private static VimService hypervisor() {
        return new VimServiceFactory().login(new ServerCredentials("127.0.0.1", ServiceHarness.USER, null, ServiceHarness.PASSWORD, 0));
    }

    /**
     * The disks of the virtual machine, as "bus:unit file".
     */
    private static List<String> disks(IVimVm vm) {
        List<String> disks = Lists.newArrayList();
        for (VimVmdkProperties disk : vm.retrieveVimVmdkProperties()) {
            disks.add(disk.getBusNumber() + ":" + disk.getUnitNumber() + " " + disk.getFileName());
        }
        // Sorting makes the list independent of the order the hypervisor returns disks in, so two
        // lists compare with equals.
        Collections.sort(disks);
        return disks;
    }

    private static ConnectionInfo connection(String id) throws Exception {
        List<ConnectionInfo> connections = ServiceHarness.connections(id);
        // Exactly one connection for each job: none, or more than one, fails the test here.
        assertEquals(1, connections.size());
        return connections.get(0);
    }
}
