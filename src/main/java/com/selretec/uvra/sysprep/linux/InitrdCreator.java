package com.selretec.uvra.sysprep.linux;

import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.TextFileReader;
import com.selretec.common.utils.TextFileWriter;

/**
 * Builds a replica's initrd or kernel image. updateConfig edits the files that image creation
 * reads, so it belongs before create.
 */
public interface InitrdCreator {

    /**
     * Updates configuration files used when creating a new initrd or kernel image.
     * @param reader Reads files from the replica
     * @param writer Writes files to the replica
     * @return <code>true</code> if this work was done, otherwise <code>false</code>
     */
    boolean updateConfig(TextFileReader reader, TextFileWriter writer);

    /**
     * Creates a new initrd or kernel image.
     * @param targetOs A root directory where OS tools are available to execute
     * @param targetInitrd The full path and file name of the target initrd/kernel image
     * @param commandExecutorFactory A command executor factory could be used to execute scripts and commands
     */
    void create(String targetOs, String targetInitrd, CommandExecutorFactory commandExecutorFactory);
}
