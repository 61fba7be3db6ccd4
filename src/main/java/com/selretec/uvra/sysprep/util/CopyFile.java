/*
 * Copies one file with Commons IO and swallows any IOException, so callers carry on after a failed
 * copy.
 */
package com.selretec.uvra.sysprep.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

public class CopyFile {

    // copy file. do not throw exception if unable to copy
    public static void copyFileNoThrow(String sourFilename, String destFilename, Log logger) {
        try {
            FileUtils.copyFile(new File(sourFilename), new File(destFilename));
        }
        catch (IOException e) {
            // With a null logger the failure is dropped silently.
            if (logger != null)
                logger.warn("Exception thrown copying file " + sourFilename + " to " + destFilename, e);
        }
    }
}
