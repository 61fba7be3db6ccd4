/*
 * Runs full server jobs end to end through ServiceHarness, sending text commands with run and
 * polling status, list or log output with await until the expected text shows up. Each test
 * creates jobs from example XML files, takes them out of their monitor and drives them through
 * start, pause, edit, failover, reverse, restore and delete. The assertions read the job's log
 * file and the state directory, so they depend on the exact messages and file names the service
 * writes.
 */
package com.selretec.service;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class FullServerLifecycleTest {

    @Rule
    public ServiceHarness service = new ServiceHarness();

    @Test
    public void startsPausesResumesAndEditsAJobUntilTheLicenceValidationStopsItButNotAJobLeftCreated() throws Exception {
        String id = create("fullserver-create.xml");
        // A second job made from the same example is left in Created, to show that the licence
        // stop reaches only the started job.
        String created = service.create(service.example("fullserver-create.xml"));
        assertEquals("start requested for " + id + "\n", service.run("start " + id));
        service.await("status " + id, "<canEdit>true</canEdit><canFailback>false</canFailback><canFailover>true</canFailover>");
        // The edit sends the example's jobOptions part with the job name replaced, and the list
        // line below must then show the new name.
        service.run("edit " + id + " " + service.file("options.xml",
                ServiceHarness.part(service.exampleText("fullserver-create.xml"), "jobOptions").replace("source1 full server", "renamed")));
        service.await("list", id + " LinuxFullServerFailover Protecting renamed");
        service.await("status " + id, "<canPause>true</canPause>");
        service.run("pause " + id);
        service.await("status " + id, "<highLevelState>Paused</highLevelState>");
        service.run("resume " + id);
        service.await("log " + id, "Entering job state: FullServerResuming");

        // The validator's first check comes 30 s after the start.
        service.await("list", id + " LinuxFullServerFailover Stopped renamed");
        String log = logFile(id);
        assertThat(log, containsString("Creating connection on source 127.0.0.2 to Target : 127.0.0.1"));
        assertThat(log, containsString("Stopping All jobs because Appliance License is invalid"));
        assertThat(log, containsString("Deleting connection on source 127.0.0.2 to Target : 127.0.0.1"));
        // The untouched job is still Created and its log never mentions the invalid licence.
        assertThat(service.run("list"), containsString(created + " LinuxFullServerFailover Created"));
        assertThat(service.run("log " + created), not(containsString("Appliance License is invalid")));

        service.await("status " + id, "<highLevelState>Stopped</highLevelState>");
        service.run("delete " + id);
        service.await("status " + id, "no job " + id);
        // Deletion must remove the job's state file and its entry in the stored credentials, and
        // log the removal of its replication set.
        assertFalse(new File(service.getStateDirectory(), "Job" + id + ".xml").exists());
        assertThat(FileUtils.readFileToString(new File(service.getStateDirectory(), "credentials.xml"), StandardCharsets.UTF_8), not(containsString(id)));
        assertThat(logFile(id), containsString("Deleting replication set LinuxFullServerFailover_" + id + " from machine : 127.0.0.2"));
    }

    @Test
    public void failsOverThroughTheCutoverAndReversesAJobWithABackupConnection() throws Exception {
        String id = create("fullserver-backup-create.xml");
        service.run("start " + id);
        service.await("status " + id, "<canFailover>true</canFailover>");
        // Updating the image is possible here because this example has a backup connection; the
        // last test shows the refusal without one.
        service.run("update-image " + id);
        service.await("log " + id, "Done updating target image " + id);

        failOver(id);
        String log = logFile(id);
        assertThat(log, containsString("Setting up restore required on server : 127.0.0.1 for source server : 127.0.0.2"));
        assertThat(log, containsString("Stage: 2147483647 - Percent complete: 100"));
        assertThat(log, containsString("Failover is initiating shutdown of source server."));
        assertThat(log, containsString("Failover is initiating reboot of target server."));

        service.await("status " + id, "<canReverse>true</canReverse>");
        // Reversing needs the credentials again, taken from the example's jobCredentials part;
        // once done the job and its state file are gone.
        service.run("reverse " + id + " " + service.file("credentials.xml",
                ServiceHarness.part(service.exampleText("fullserver-backup-create.xml"), "jobCredentials")));
        service.await("status " + id, "no job " + id);
        assertThat(logFile(id), containsString("Finished Moving the job onto the source."));
        assertFalse(new File(service.getStateDirectory(), "Job" + id + ".xml").exists());
    }

    @Test
    public void restoresAFailedOverJobWhichProtectsAgainAfterTheRestart() throws Exception {
        String id = create("fullserver-create.xml");
        service.run("start " + id);
        failOver(id);

        service.run("restore " + id);
        service.await("list", id + " LinuxFullServerFailover FullServerRestoring");
        service.await("log " + id, "Rebooting the target server after reverse failover " + id);
        service.await("log " + id, "Waiting for new state while in state: FullServerRestoring");

        // The restart comes while the job waits in FullServerRestoring, so it must pick up from
        // its stored state and reach Protecting.
        service.restart();
        service.await("list", id + " LinuxFullServerFailover Protecting");
        // A new action keeps the ones stored before the restart.
        service.run("pause " + id);
        assertThat(service.run("status " + id), containsString("<titleId>JobActionFailover</titleId>"));
    }

    @Test
    public void refusesWhatTheStateDoesNotAllow() throws Exception {
        String id = create("fullserver-create.xml");
        // Each of these actions must be refused in Created with the exact message, and the
        // failover options are passed even to actions that take none.
        for (String action : new String[] { "stop", "pause", "failover", "reverse" }) {
            assertEquals("refused: " + action + " is not allowed for " + id + " in state Created\n",
                    service.run(action + " " + id + " " + service.failoverOptions()));
        }
        service.run("update-image " + id);
        service.await("log " + id, "Cannot update the target image as there was no backup connection configuration");

        // A move from Created leads to Reversing, and a later start still brings the job to
        // Protecting.
        service.run("move " + id);
        service.await("status " + id, "<highLevelState>Reversing</highLevelState>");
        service.run("start " + id);
        service.await("list", id + " LinuxFullServerFailover Protecting");
        service.run("resume " + id);
        // Resume is not a valid transition from Protecting, and the log records the refusal.
        service.await("log " + id, "Disallowing state transition to: FullServerResuming");
    }

    @Test
    public void aStartThatFailsLeavesOnlyDelete() throws Exception {
        // The test configuration makes the Starting state fail, so the job lands in StartingFailed
        // with Error health and delete as its only allowed action.
        service.testConfiguration("failStates=Starting\n");
        String id = create("fullserver-create.xml");
        service.run("start " + id);
        String status = service.await("status " + id, "<canEdit>false</canEdit>");
        assertThat(status, containsString("<canDelete>true</canDelete>"));
        assertThat(status, containsString("<canStart>false</canStart>"));
        assertThat(status, containsString("<health>Error</health>"));
        assertEquals(id + " LinuxFullServerFailover StartingFailed source1 full server\n", service.run("list"));

        service.run("delete " + id);
        service.await("status " + id, "no job " + id);
    }

    /**
     * Creates the job of the example, takes it out of its monitor and waits for its status to allow
     * the start.
     */
    private String create(String example) throws Exception {
        String id = service.create(service.example(example));
        service.unmonitored(id);
        service.await("status " + id, "<canStart>true</canStart>");
        return id;
    }

    /**
     * Waits until failover is allowed, sends it with the harness's failover options, then waits
     * until the harness sees the job failed over.
     */
    private void failOver(String id) throws Exception {
        service.await("status " + id, "<canFailover>true</canFailover>");
        service.run("failover " + id + " " + service.failoverOptions());
        service.awaitFailedOverAsTheSourceGoesDown(id);
    }

    /**
     * Returns the first file in the log directory whose name starts with the id, or an empty
     * string when there is none, so callers' containsString checks fail instead of throwing.
     */
    private String logFile(String id) throws Exception {
        for (File log : service.getLogDirectory().listFiles()) {
            if (log.getName().startsWith(id)) {
                return FileUtils.readFileToString(log, StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
