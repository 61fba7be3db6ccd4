/*
 * Mounts NTFS volumes with lowntfs-3g and unmounts them with umount, each run as an external
 * command whose output is captured for error messages. mount first creates the mount point and
 * tries with the norecover option. If that fails it retries without norecover, and its boolean
 * result tells the caller which attempt worked.
 */
package com.selretec.uvra.sysprep.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;

public class DefaultNtfsMount implements NtfsMount {

    public static DefaultNtfsMount INSTANCE = new DefaultNtfsMount();
    
    @Override
    public boolean mount(String dev, String dir) throws ExecuteException, IOException {
        File dirFile = new File(dir);
        
        // mkdirs returns false when the directory already exists, so the isDirectory check keeps
        // an existing mount point from counting as an error.
        if (!dirFile.mkdirs() && !dirFile.isDirectory()) {
            throw new IOException("Failed to create mount point '" + dir + "'");
        }
        
        String line = "lowntfs-3g -o ignore_case,norecover " + dev + " " + dir;
        CommandLine cmdline = CommandLine.parse(line);
        DefaultExecutor executor = new DefaultExecutor();
        // Clearing exit values makes a nonzero code come back as a return value instead of an
        // ExecuteException, which the retry below relies on.
        executor.setExitValues(null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PumpStreamHandler psh = new PumpStreamHandler(os);
        executor.setStreamHandler(psh);
        int exitCode = executor.execute(cmdline);
        // true means the volume mounted with norecover on the first attempt.
        if (exitCode == 0)
            return true;
        
        // retry without norecover
        line = "lowntfs-3g -o ignore_case " + dev + " " + dir;
        cmdline = CommandLine.parse(line);
        executor = new DefaultExecutor();
        executor.setExitValues(null);
        os = new ByteArrayOutputStream();
        psh = new PumpStreamHandler(os);
        executor.setStreamHandler(psh);
        
        exitCode = executor.execute(cmdline);
        if (exitCode != 0) {
            throw new IOException("Could not mount " + dev + " at " + dir + ". " + os.toString());
        }
        
        // false reports a mount that only worked without norecover; a failed retry throws instead
        // of returning.
        return false;
    }

    @Override
    public void umount(String devOrDir) throws ExecuteException, IOException {
        String line = "umount " + devOrDir;
        CommandLine cmdline = CommandLine.parse(line);
        DefaultExecutor executor = new DefaultExecutor();
        executor.setExitValues(null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PumpStreamHandler psh = new PumpStreamHandler(os);
        executor.setStreamHandler(psh);
        
        int exitCode = executor.execute(cmdline);
        // A nonzero umount exit throws, with the captured command output appended to the message.
        if (exitCode != 0) {
            throw new IOException("Could not umount " + devOrDir + ". " + os.toString());
        }        
    }

}
