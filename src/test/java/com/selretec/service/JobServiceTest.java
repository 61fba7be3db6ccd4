/*
 * Checks creation, listing and status for an LVRA job and a full-server job, the credentials
 * stored per job, and refusal of an unknown job id or workload type. It also checks how stored
 * jobs come back when the service restarts, including jobs stopped before the restart.
 * createBothAndAwaitTheirMonitors creates one job of each kind and waits until both report
 * Created.
 */
package com.selretec.service;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selretec.common.utils.persistence.CredentialStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class JobServiceTest {

    @Rule
    public ServiceHarness service = new ServiceHarness();

    @Test
    public void createsListsAndShowsTheStatusOfJobsOfBothTypesAndRefusesAnUnknownWorkloadOrJob() throws Exception {
        String lvra = service.create(service.example("lvra-create.xml"));
        String fullServer = service.create(service.example("fullserver-create.xml"));

        // The credential store is read straight from the state directory, where each job keeps a
        // source, an appliance and a vmware entry under its id.
        CredentialStore credentials = new CredentialStore(service.getStateDirectory());
        for (String id : new String[] { lvra, fullServer }) {
            assertTrue(new File(service.getStateDirectory(), "Job" + id + ".xml").isFile());
            assertEquals("127.0.0.2", credentials.find(id, "source").getAddress());
            assertEquals("127.0.0.1", credentials.find(id, "appliance").getAddress());
            assertEquals(ServiceHarness.PASSWORD, credentials.find(id, "vmware").getPassword());
        }
        service.await("list", lvra + " UVRA Created source1 to hv-a\n");
        service.await("list", fullServer + " LinuxFullServerFailover Created source1 full server\n");
        assertThat(service.await("status " + lvra, "<highLevelState>Created</highLevelState>"),
                containsString("<canDelete>true</canDelete>"));
        assertEquals("error: java.lang.IllegalArgumentException: no job 42\n", service.run("status 42"));

        // Changing the workload type from FullServer to Unknown must be refused without creating
        // anything, so list still has only two lines.
        File unknown = service.file("unknown.xml", service.exampleText("fullserver-create.xml").replace(">FullServer<", ">Unknown<"));
        assertEquals("refused: no job for workload type Unknown\n", service.run("create " + unknown));
        assertEquals(2, service.run("list").split("\n").length);
    }

    @Test
    public void aSecondStartRestoresTheStoredJobsOnceAndMonitorsThem() throws Exception {
        String[] ids = createBothAndAwaitTheirMonitors();

        service.restart();

        service.await("status " + ids[0], "<highLevelState>Created</highLevelState>");
        service.await("status " + ids[1], "<highLevelState>Created</highLevelState>");
        assertThat(service.run("list"), containsString(ids[0] + " UVRA Created source1 to hv-a\n"));
        assertThat(service.run("list"), containsString(ids[1] + " LinuxFullServerFailover Created source1 full server\n"));
        // One entry for each start; the handlers both starts opened on the file write the same record.
        Set<String> entries = new HashSet<String>();
        // The log file name is the id followed by the job name in parentheses, with the space
        // encoded as %20.
        for (String line : FileUtils.readLines(new File(service.getLogDirectory(), ids[0] + "(source1%20to%20hv-a).log"), StandardCharsets.UTF_8)) {
            if (line.endsWith("Entering job state: Created")) {
                entries.add(line);
            }
        }
        // Identical lines collapse in the set, so two entries mean one Created entry per start; a
        // third would mean the restored job was entered twice.
        assertEquals(2, entries.size());
    }

    @Test
    public void storedStoppedJobsComeBackStoppedAndTheirLogIsReadFromItsStart() throws Exception {
        String[] ids = createBothAndAwaitTheirMonitors();
        String firstLine = service.await("log " + ids[0], "Entering job state: Created\n").split("\n")[0];
        // The files are edited while the service is stopped, so the next start reads the Stopped
        // state from them.
        service.stop();
        for (String id : ids) {
            File job = new File(service.getStateDirectory(), "Job" + id + ".xml");
            FileUtils.write(job, FileUtils.readFileToString(job, StandardCharsets.UTF_8)
                    .replace("<highLevel>Created</highLevel>", "<highLevel>Stopped</highLevel>"), StandardCharsets.UTF_8);
        }

        service.start();

        service.await("list", ids[0] + " UVRA Stopped");
        service.await("list", ids[1] + " LinuxFullServerFailover Stopped");
        String log = service.await("log " + ids[0], "Job source1 to hv-a was previously stopped.");
        // The log command must return the whole log from its first line, not only what was written
        // since this start.
        assertTrue(log, log.startsWith(firstLine + "\n"));
    }

    private String[] createBothAndAwaitTheirMonitors() throws Exception {
        String[] ids = { service.create(service.example("lvra-create.xml")), service.create(service.example("fullserver-create.xml")) };
        for (String id : ids) {
            // Both jobs must reach Created before the caller stops or restarts the service.
            service.await("status " + id, "<highLevelState>Created</highLevelState>");
        }
        return ids;
    }
}
