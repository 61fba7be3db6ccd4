/*
 * Exposes four settings from a properties file whose path comes from a system property, falling
 * back to a fixed path. The file is loaded when the instance is built, through the same reader the
 * fault-injection settings use. A missing or unreadable file therefore gives empty properties, and
 * every getter falls back to its default.
 */
package com.selretec.common.configuration;

import java.util.Properties;

import javax.inject.Singleton;

/**
 * Settings of this management service, read once from a properties file. Without the file,
 * metered usage has an "unknown" user and service provider and is disabled, and the collector is
 * disabled.
 */
@Singleton
public class ManagementServiceConfiguration {

    private static final String CONFIG_FILE_PROPERTY = "selretec.managementServiceConfiguration";
    private static final String DEFAULT_CONFIG_FILE = "/etc/DT/ManagementService.properties";

    private final Properties properties =
            RuntimeTestConfiguration.read(System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE));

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
        // Both the value and the default are trimmed, so "true " in the file still parses as true.
        return properties.getProperty(key, defaultValue).trim();
    }
}
