package com.selretec.uvra.sysprep.util;

import java.io.IOException;

import org.apache.commons.exec.ExecuteException;

/**
 * Extracts single named files from .cab archives. Implementations must check that the file
 * actually exists afterwards, not just that the command succeeded.
 */
public interface CabExtractor {

    /**
     * Extract file from cab file
     * @param cabFile .cab file to extract from
     * @param file the file name within the archive to extract 
     * @param destDir the directory where the file will be unpacked to
     * 
     * Throws exception if extract fails, or if the file is not there after 
     * the command executes.
     */
    void extract(String cabFile, String file, String destDir) throws ExecuteException, IOException;    
}
