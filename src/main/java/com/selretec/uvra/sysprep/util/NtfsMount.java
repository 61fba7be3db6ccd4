/*
 * Mounts a device at a directory, and unmounts by device or directory, throwing on failure.
 */
package com.selretec.uvra.sysprep.util;

import java.io.IOException;

import org.apache.commons.exec.ExecuteException;

public interface NtfsMount {

    boolean mount(String dev, String dir) throws ExecuteException, IOException;
    
    void umount(String devOrDir) throws ExecuteException, IOException;
}
