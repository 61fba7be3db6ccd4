/*
 * Each query rereads the file named at construction through the static read helper and looks at
 * one key; ManagementServiceConfiguration uses the same helper but loads only once. The injected
 * constructor takes the path from a system property, falling back to a fixed default. The other
 * constructor lets a caller point at any file.
 */
package com.selretec.common.configuration;

import com.google.common.base.Splitter;
import com.selretec.utils.logging.LoggingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Inject;

import org.apache.commons.logging.Log;

/**
 * Fault-injection settings for testing the jobs, read from a properties file each time they are
 * asked for, so a running service picks up a changed file. Without the file every answer is
 * false. Keys: failStates (comma-separated simple class names of the states to fail),
 * skipStateDoRun and skipReboot (true or false).
 */
public class RuntimeTestConfiguration {

    private static Log log = LoggingManager.getStaticLogger(RuntimeTestConfiguration.class);

    public static final String CONFIG_FILE_PROPERTY = "selretec.runtimeTestConfiguration";
    private static final String DEFAULT_CONFIG_FILE = "/etc/DT/RuntimeTestConfiguration.properties";

    private final String configFilePath;

    @Inject
    public RuntimeTestConfiguration() {
        this(System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE));
    }

    public RuntimeTestConfiguration(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public boolean shouldFailThisState(String stateSimpleName) {
        // Splits the comma list, trims each name and drops empty items, then matches whole names
        // case-sensitively. With failStates=" A, B ,", "B" matches, but "b" and "A, B" do not.
        String failStates = read(configFilePath).getProperty("failStates", "");
        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(failStates).contains(stateSimpleName);
    }

    public boolean shouldSkipStateDoRun() {
        // Boolean.parseBoolean is true only for "true" in any letter case, so a misspelled value
        // counts as false.
        return Boolean.parseBoolean(read(configFilePath).getProperty("skipStateDoRun", "false").trim());
    }

    /**
     * True when the step that reboots this machine after a failover or restore must not reboot it.
     */
    public boolean shouldSkipReboot() {
        return Boolean.parseBoolean(read(configFilePath).getProperty("skipReboot", "false").trim());
    }

    /**
     * The properties in the file; none when there is no such file or it cannot be read.
     */
    static Properties read(String path) {
        Properties properties = new Properties();
        File file = new File(path);
        // A missing path or a directory is not an error: empty properties come back and nothing is
        // logged.
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                log.warn("Could not read the settings file " + path, e);
            }
        }
        return properties;
    }
}
