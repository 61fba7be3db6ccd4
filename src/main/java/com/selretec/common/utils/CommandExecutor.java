package com.selretec.common.utils;

import java.util.List;
import java.util.Map;

/**
 * Runs a command on this host and keeps what it printed.
 */
public interface CommandExecutor {
    /**
     * Runs the command, feeding it stdinInput when that is not null, and returns its exit value
     * whatever it is.
     */
    int exec(List<String> command, String stdinInput) throws Exception;

    /**
     * Lines the last command wrote to standard output.
     */
    List<String> getOutput();

    /**
     * Lines the last command wrote to standard error.
     */
    List<String> getError();

    /**
     * Variables added to the inherited environment of the commands.
     */
    void setEnvMap(Map<String, String> envMap);
}
