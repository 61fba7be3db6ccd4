/*
 * Creates command executors, such as the one Blkid runs blkid through.
 */
package com.selretec.common.utils;

public interface CommandExecutorFactory {
    CommandExecutor createCommandExecutor();
}
