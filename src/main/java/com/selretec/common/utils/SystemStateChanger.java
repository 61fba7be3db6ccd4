/*
 * Reboots this host with "shutdown -r now", unless the runtime test configuration asks for the
 * reboot to be skipped. A skipped reboot is only logged, along with the configuration file's path.
 */
package com.selretec.common.utils;

import com.selretec.common.configuration.RuntimeTestConfiguration;
import com.selretec.utils.logging.LoggingManager;

import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * Changes the running state of this host.
 */
public class SystemStateChanger {
    private static final Log log = LoggingManager.getStaticLogger(SystemStateChanger.class);

    /**
     * Reboots this host, unless the runtime test configuration says to skip the reboot.
     */
    public void rebootThisServer() throws Exception {
        RuntimeTestConfiguration runtimeTestConfiguration = new RuntimeTestConfiguration();
        if (runtimeTestConfiguration.shouldSkipReboot()) {
            log.info("Reboot skipped per " + runtimeTestConfiguration.getConfigFilePath());
            return;
        }
        // Uses the default factory directly instead of an injected one. A non-zero exit is thrown
        // along with the executor's text; on success the host goes down.
        CommandExecutor executor = new DefaultCommandExecutorFactory().createCommandExecutor();
        if (executor.exec(Arrays.asList("shutdown", "-r", "now"), null) != 0) {
            throw new Exception("Reboot failed: " + executor);
        }
    }
}
