/*
 * Holds two fixed, unmodifiable lists of Linux directory paths for callers to check replication
 * rules against, plus a helper that logs a list of rules. Everything is static, and the private
 * constructor keeps the class from being instantiated.
 */
package com.selretec.common.utils;

import com.selretec.utils.logging.LoggingManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;

/**
 * Directories of a Linux server that its replica needs. Excluding one of required leaves a
 * replica that cannot boot; excluding one of goodIdea leaves one that boots without what users
 * and services usually keep there. /dev, /proc, /sys, /tmp and /var/tmp are in neither: the
 * replica's preparation recreates them.
 */
public class LinuxRequiredDirectories {
    private static final Log log = LoggingManager.getStaticLogger(LinuxRequiredDirectories.class);

    public static final Collection<String> required = Collections.unmodifiableList(Arrays.asList(
            "/", "/bin", "/boot", "/etc", "/lib", "/lib64", "/sbin", "/usr", "/var"));

    public static final Collection<String> goodIdea = Collections.unmodifiableList(Arrays.asList(
            "/home", "/opt", "/root", "/srv", "/usr/local", "/var/lib"));

    private LinuxRequiredDirectories() {
    }

    /**
     * Logs each rule, tagged with the caller's name.
     */
    public static void log(String caller, List<PhysicalRule> rules) {
        // Writes one line per rule in list order, as "caller: inclusion recursion path".
        for (PhysicalRule rule : rules) {
            log.info(caller + ": " + rule.getInclusion() + " " + rule.getRecursion() + " " + rule.getPath());
        }
    }
}
