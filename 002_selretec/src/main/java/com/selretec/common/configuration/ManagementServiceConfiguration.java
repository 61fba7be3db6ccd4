package com.selretec.common.configuration;

import com.selretec.utils.logging.LoggingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.logging.Log;

/**
 * Settings of this management service, read once from a properties file. A system property of the
 * same key overrides the file. Without either, metered usage has an "unknown" user and service
 * provider and is disabled, and the collector is disabled.
 */
@Singleton
public class ManagementServiceConfiguration {

    private static Log log = LoggingManager.getStaticLogger(ManagementServiceConfiguration.class);

    public static final String CONFIG_FILE_PROPERTY = "selretec.managementServiceConfiguration";
    public static final String DEFAULT_CONFIG_FILE = "/etc/DT/ManagementService.properties";

    private final Properties properties = new Properties();

    @Inject
    public ManagementServiceConfiguration() {
        String path = System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE);
        File file = new File(path);
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                log.warn("Could not read the management service configuration " + path, e);
            }
        }
    }

    public String getDtmuUserName() {
        return get("dtmu.userName", "unknown");
    }

    public String getDtmuServiceProvider() {
        return get("dtmu.serviceProvider", "unknown");
    }

    public boolean isDtMeteredUsageEnabled() {
        return Boolean.parseBoolean(get("dtmu.enabled", "false"));
    }

    public boolean isCollectorEnabled() {
        return Boolean.parseBoolean(get("collector.enabled", "false"));
    }

    private String get(String key, String defaultValue) {
        return System.getProperty(key, properties.getProperty(key, defaultValue)).trim();
    }
}
