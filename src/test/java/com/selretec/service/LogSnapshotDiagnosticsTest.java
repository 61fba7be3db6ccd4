/*
 * Covers the job log format, the snapshot commands and their cache, and the diagnostics
 * collection. The harness is given one virtual machine, source1_Replica, which every snapshot
 * request targets. completed() runs a snapshot command and requires status Completed; snapshotId
 * and snapshotIds pull ids out of the XML answer; zipEntries lists the names in a collected
 * archive. The snapshot tests chain output: the id of one create becomes the parent, revert or
 * delete target of the next.
 */
package com.selretec.service;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotBuildingBlockType;
import org.junit.Rule;
import org.junit.Test;

public class LogSnapshotDiagnosticsTest {
    private static final String REPLICA = "source1_Replica";
    /**
     * Matches each snapshotId element, capturing its text up to the next tag.
     */
    private static final Pattern SNAPSHOT_ID = Pattern.compile("<snapshotId>([^<]+)</snapshotId>");

    /**
     * The vm element passed here carries the REPLICA name that every request below uses as its
     * imageId.
     */
    @Rule
    public ServiceHarness service = new ServiceHarness("  <vm name=\"" + REPLICA + "\" uuid=\"4a1f0c2e-0000-4000-8000-00000000beef\" controllers=\"0\"/>\n");

    @Test
    public void logPrintsTheJobsMessagesOneALine() throws Exception {
        String id = service.create(service.example("lvra-create.xml"));

        String log = service.await("log " + id, "Management Service Entering job state: Created\n");
        for (String line : log.split("\n")) {
            // Each line must be a timestamp starting with a four-digit year, followed by
            // Management Service and a message.
            assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\dT\\S+ Management Service \\S.*"));
        }
    }

    @Test
    public void snapshotsAreCreatedListedRevertedAndDeletedAndTheirCacheIsReadAtTheNextStart() throws Exception {
        String first = snapshotId(completed("create", "<name>before upgrade</name>"));
        String second = completed("create", "<name>after upgrade</name>");
        // A second create gets the first as its parent; after reverting to the first, the third
        // create also hangs off the first, not the second.
        assertThat(second, containsString("<parentId>" + first + "</parentId>"));
        completed("revert", "<snapshotId>" + first + "</snapshotId>");
        String third = completed("create", "<name>upgrade again</name>");
        assertThat(third, containsString("<parentId>" + first + "</parentId>"));
        completed("delete", "<snapshotId>" + snapshotId(second) + "</snapshotId>");
        // After deleting the second snapshot, only the first and third remain.
        assertEquals(ImmutableSet.of(first, snapshotId(third)), snapshotIds(completed("list", "")));

        service.restart();

        // fromCache after the restart must return the same two ids, so the cache was written to
        // disk and read back.
        assertEquals(ImmutableSet.of(first, snapshotId(third)), snapshotIds(completed("list", "<fromCache>true</fromCache>")));
    }

    @Test
    public void theCacheFollowsTheMachinesSnapshotTree() throws Exception {
        String first = snapshotId(completed("create", "<name>before upgrade</name>"));
        String second = snapshotId(completed("create", "<name>after upgrade</name>"));
        File cache = new File(service.getStateDirectory(), "snapshots.xml");
        completed("list", "<fromCache>true</fromCache>");
        String bothCached = FileUtils.readFileToString(cache, StandardCharsets.UTF_8);
        completed("delete", "<snapshotId>" + first + "</snapshotId>");
        completed("list", "<fromCache>true</fromCache>");

        // Gone from the machine: the entry and its child's link to it are dropped.
        service.stop();
        // Restoring the cache saved while both snapshots existed makes it list a snapshot the
        // machine no longer has.
        FileUtils.write(cache, bothCached, StandardCharsets.UTF_8);
        service.start();
        // Listing without fromCache compares the stale cache with the machine.
        String listed = completed("list", "");
        assertEquals(ImmutableSet.of(second), snapshotIds(listed));
        assertThat(listed, not(containsString("<parentId>")));

        // Unknown to the cache: listed as a foreign snapshot.
        service.stop();
        cache.delete();
        service.start();
        String foreign = completed("list", "");
        assertThat(foreign, containsString("<name>after upgrade</name><reason>Manual</reason>"));
        assertThat(foreign, containsString("<result>Unknown</result>"));
        // The id that the second create returned must no longer appear once the cache has lost its
        // entry.
        assertFalse(snapshotIds(foreign).contains(second));
    }

    @Test
    public void snapshotRequestsThatCannotBeServedAreRefusedOrFault() throws Exception {
        // An empty name is rejected with an exception naming the field, while a revert to an
        // unknown id is answered with Faulted.
        assertEquals("error: java.lang.IllegalArgumentException: Snapshot Name\n", service.run("snapshot-create " + snapshot("create", REPLICA, "")));
        assertThat(service.run("snapshot-revert " + snapshot("revert", REPLICA, "<snapshotId>" + UUID.randomUUID() + "</snapshotId>")),
                containsString("<status>Faulted</status>"));
        String before = snapshotId(completed("create", "<name>before upgrade</name>"));
        // Twice: the machine of the request before is not taken instead.
        for (int i = 0; i < 2; i++) {
            assertThat(service.run("snapshot-create " + snapshot("create", "no_such_vm", "<name>n</name>")), containsString("<status>Faulted</status>"));
        }
        // The faulted creates on no_such_vm must not have added a snapshot to the real machine.
        assertEquals(ImmutableSet.of(before), snapshotIds(completed("list", "")));
    }

    @Test
    public void diagnosticsArchiveTheLogsAndStateAndHandItOutInChunks() throws Exception {
        String job = service.create(service.example("lvra-create.xml"));
        service.await("log " + job, "Entering job state: Created");
        String id = service.run("diag-collect").trim();
        // The empty file's path is passed to diag-status, and the archive is read back from it
        // once progress is Complete.
        File archive = service.file("diagnostics.zip", "");

        assertThat(service.await("diag-status " + id + " " + archive, "<progress>Complete</progress>"), containsString("<archiveName>dtinfo_"));
        Set<String> entries = zipEntries(archive);
        assertTrue(entries.toString(), entries.contains("logs/" + job + "(source1%20to%20hv-a).log"));
        assertTrue(entries.toString(), entries.contains("state/Job" + job + ".xml"));
        // The archive must hold the job's log and state file but leave out the credential store.
        assertFalse(entries.toString(), entries.contains("state/credentials.xml"));
    }

    @Test
    public void aCollectionCancelledWhileItsChunksWaitEndsCancelledWithoutItsArchive() throws Exception {
        // Noise does not compress: the archive has more chunks than may wait at once.
        byte[] noise = new byte[6 * 1024 * 1024];
        // A fixed seed keeps the noise, and so the number of chunks, the same on every run.
        new Random(1).nextBytes(noise);
        FileUtils.writeByteArrayToFile(new File(service.getLogDirectory(), "noise.log"), noise);
        String id = service.run("diag-collect").trim();
        // Waiting until a 1048576-byte chunk is reported means the collection is mid-way when it
        // is cancelled.
        service.await("diag-status " + id, "chunk 1048576 bytes");

        assertEquals("cancelled " + id + "\n", service.run("diag-cancel " + id));
        assertThat(service.run("diag-status " + id), containsString("<progress>Canceled</progress>"));
        // No file whose name starts with the collection id may be left in the system temporary
        // directory.
        assertEquals(0, FileUtils.listFiles(new File(System.getProperty("java.io.tmpdir")), new PrefixFileFilter(id), null).size());
        // An unknown collection id must be refused with an exception, not answered with a status.
        assertThat(service.run("diag-status " + UUID.randomUUID()), containsString("error: java.lang.IllegalArgumentException: No DtInfoWorkflow"));
    }

    private String completed(String operation, String more) throws Exception {
        String output = service.run("snapshot-" + operation + " " + snapshot(operation, REPLICA, more));
        assertThat(output, containsString("<status>Completed</status>"));
        return output;
    }

    private File snapshot(String operation, String imageId, String more) throws IOException {
        // The root element is derived from the operation, so create gives SnapshotCreateOptions
        // and list gives SnapshotListOptions; the type is always the first
        // SnapshotBuildingBlockType constant.
        String root = "Snapshot" + Character.toUpperCase(operation.charAt(0)) + operation.substring(1) + "Options";
        return service.file(operation + ".xml", "<" + root + "><commonOptions><hostAddress>127.0.0.1</hostAddress><hostLogin>root</hostLogin>"
                + "<hostPassword>secret</hostPassword><imageId>" + imageId + "</imageId><type>"
                + SnapshotBuildingBlockType.values()[0].value() + "</type></commonOptions>" + more + "</" + root + ">");
    }

    private static String snapshotId(String output) {
        Matcher matcher = SNAPSHOT_ID.matcher(output);
        // Fails with the whole output as the message if no snapshotId is present; only the first
        // match is returned.
        assertTrue(output, matcher.find());
        return matcher.group(1);
    }

    private static Set<String> snapshotIds(String output) {
        Set<String> ids = new HashSet<String>();
        Matcher matcher = SNAPSHOT_ID.matcher(output);
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids;
    }

    private static Set<String> zipEntries(File archive) throws IOException {
        Set<String> entries = new HashSet<String>();
        ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
        try {
            // getNextEntry returns null after the last entry, which ends the loop.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        } finally {
            zip.close();
        }
        return entries;
    }
}
