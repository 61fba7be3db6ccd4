/*
 * Extracts one named file from a cab archive by running the external cabextract tool. It captures
 * the tool's output for error messages, then checks that the file appeared in the destination
 * directory.
 */
package com.selretec.uvra.sysprep.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;

public class DefaultCabExtractor implements CabExtractor {

    public static final DefaultCabExtractor INSTANCE = new DefaultCabExtractor();

    @Override
    public void extract(String cabFile, String file, String destDir) throws ExecuteException, IOException {
        CommandLine cmdLine = new CommandLine("cabextract");
        cmdLine.addArgument("-F");
        // With handleQuoting false, each of these values is added unquoted as a single argument.
        cmdLine.addArgument(file, false);
        cmdLine.addArgument("-d");
        cmdLine.addArgument(destDir, false);
        cmdLine.addArgument(cabFile, false);

        DefaultExecutor exec = new DefaultExecutor();
        // Null exit values stop the executor from throwing on a nonzero code, so the captured
        // output can go into the IOException below.
        exec.setExitValues(null);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PumpStreamHandler psh = new PumpStreamHandler(os);
        exec.setStreamHandler(psh);

        int exitCode = exec.execute(cmdLine);
        if (exitCode != 0) {
            throw new IOException("Could not extract " + file + " from " + cabFile + " to " + destDir + ".\n" + os);
        }
        
        // A zero exit code alone is not enough; the file must also exist at destDir/file.
        if (!new File(destDir + "/" + file).exists()) {    
            throw new IOException("File " + file + " does not exist in  " + cabFile);
        }
    }
}
