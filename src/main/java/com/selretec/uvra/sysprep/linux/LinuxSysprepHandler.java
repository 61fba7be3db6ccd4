/*
 * Declares the steps of preparing a Linux replica: mounting its file systems, the boot loader,
 * fstab, network, modprobe, initrd and X11 updates, a run-once task at replica startup, and
 * unmounting. Every step may throw SysprepException.
 */
package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.SysprepException;
import com.selretec.uvra.sysprep.api.JobContext;

public interface LinuxSysprepHandler {

    void setJobContext(JobContext ctx) throws SysprepException;
    void mountReplicaFileSystems() throws SysprepException;
    void installBootLoader() throws SysprepException;
    void updateFstab() throws SysprepException;
    void createMissingFilesAndDirectories() throws SysprepException;
    void updateNetworkConfig() throws SysprepException;
    void updateModprobe() throws SysprepException;
    void rebuildInitrd() throws SysprepException;
    void updateX11Config() throws SysprepException;
    void setRunOnceAtReplicaStartup() throws SysprepException;
    void unmountReplicaFileSystems() throws SysprepException;
    void throwIfReplicaFileSystemsAreNotMounted() throws SysprepException;
}
