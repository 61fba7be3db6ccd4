/*
 * doWork runs two phases and shows the current one to status readers through setActivity. First it
 * writes the zip from the injected log and state directories, then it streams that file back as
 * artifacts of at most 1 MiB each. The archive field is set in doWork and read by cleanUp, which
 * clears the activity and deletes the file if it still exists. copyExtendedState gives readers a
 * snapshot of the activity and file name.
 */
package com.selretec.common.dtinfo.workflow;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.selretec.annotations.Logs;
import com.selretec.annotations.State;
import com.selretec.common.utils.persistence.CredentialStore;
import com.selretec.common.workflow.Workflow;
import com.selretec.utils.logging.LoggingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;

import org.apache.commons.logging.Log;

/**
 * Collects the log and job-state directories of this server, the jobs' credentials left out, into
 * a zip archive in the temporary directory, then hands the archive out in chunks. The archive is
 * deleted when the chunks have been read, or on cancel or failure.
 */
public class DtInfoWorkflow extends Workflow {

    private static Log log = LoggingManager.getStaticLogger(DtInfoWorkflow.class);

    /**
     * Upper bound of one artifact, 1 MiB: a 2.5 MiB archive is published as chunks of 1, 1 and 0.5
     * MiB.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;

    public static class ExtendedState {

        public enum Activity {
            GENERATING_DTINFO_FILE, READING_FILE_CHUNKS
        }

        /**
         * Holds at most one activity, and is empty once the work has ended or been cleaned up.
         */
        public Set<Activity> currentActivities = EnumSet.noneOf(Activity.class);
        public String dtinfoFilename;
    }

    public static class Artifact {

        public final byte[] chunk;

        Artifact(byte[] chunk) {
            this.chunk = chunk;
        }
    }

    @Inject
    @Logs
    File logDirectory;

    @Inject
    @State
    File stateDirectory;

    private final ExtendedState state = new ExtendedState();
    private File archive;

    @Override
    protected void doWork() throws Exception {
        String name = "dtinfo_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
        // The workflow id prefix keeps two collections started in the same second from writing the
        // same file.
        archive = new File(System.getProperty("java.io.tmpdir"), getId() + "_" + name);
        setActivity(ExtendedState.Activity.GENERATING_DTINFO_FILE, name);
        // The zip is closed in finally so the handle is released even after an interrupt; a
        // half-written file is left for cleanUp to delete.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        try {
            addTree(zip, logDirectory, "logs");
            addTree(zip, stateDirectory, "state");
        } finally {
            zip.close();
        }
        log.info("Diagnostics archive " + archive + " holds " + archive.length() + " bytes");

        setActivity(ExtendedState.Activity.READING_FILE_CHUNKS, name);
        InputStream in = new FileInputStream(archive);
        try {
            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            // ByteStreams.read fills the whole buffer unless the stream ends, so every chunk but
            // the last is exactly CHUNK_SIZE. At end of stream it returns 0, which ends the loop.
            while ((read = ByteStreams.read(in, buffer, 0, CHUNK_SIZE)) > 0) {
                // copyOf gives each artifact its own array, because the buffer is overwritten by
                // the next read.
                publishArtifact(new Artifact(Arrays.copyOf(buffer, read)));
            }
        } finally {
            in.close();
            // Clears the activity but keeps the file name for status readers.
            setActivity(null, name);
        }
    }

    /**
     * Walks the tree depth-first and names entries by their path under the root name, e.g.
     * logs/app/server.log. Files with the credential store's name are skipped at any depth, and
     * anything that is neither a file nor a directory is ignored.
     */
    private void addTree(ZipOutputStream zip, File file, String entryName) throws IOException, InterruptedException {
        // Checking at every node lets a cancel stop a long walk; Thread.interrupted also clears
        // the flag before the exception is thrown.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error or a denied directory, and such a directory
            // adds nothing to the zip.
            if (children != null) {
                for (File child : children) {
                    addTree(zip, child, entryName + "/" + child.getName());
                }
            }
        } else if (file.isFile() && !file.getName().equals(CredentialStore.FILE_NAME)) {
            zip.putNextEntry(new ZipEntry(entryName));
            Files.copy(file, zip);
            zip.closeEntry();
        }
    }

    private synchronized void setActivity(ExtendedState.Activity activity, String name) {
        state.currentActivities.clear();
        if (activity != null) {
            state.currentActivities.add(activity);
        }
        state.dtinfoFilename = name;
    }

    @Override
    protected void cleanUp() {
        setActivity(null, state.dtinfoFilename);
        // archive is still null when doWork failed before naming it; a failed delete is only
        // logged.
        if (archive != null && archive.exists() && !archive.delete()) {
            log.warn("Could not delete the diagnostics archive " + archive);
        }
    }

    @Override
    protected Object copyExtendedState() {
        // Returns a fresh object, so callers cannot change the live state through it.
        ExtendedState copy = new ExtendedState();
        copy.currentActivities.addAll(state.currentActivities);
        copy.dtinfoFilename = state.dtinfoFilename;
        return copy;
    }
}
