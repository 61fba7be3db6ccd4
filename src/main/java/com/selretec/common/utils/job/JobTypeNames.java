/*
 * Each constant carries the string stored in JobInfo. The values "UVRA" and "Uvra" differ only in
 * case, so comparisons must be case-sensitive.
 */
package com.selretec.common.utils.job;

/**
 * Job type names stored in JobInfo. Replication sets are named after them ("UVRA_<id>"), and
 * stored jobs of type "UVRA" are reloaded as LVRA jobs.
 */
public enum JobTypeNames {
    LINUXFULLSERVERFAILOVERJOBTYPE("LinuxFullServerFailover"),
    LVRAJOBTYPE("UVRA"),
    UVRAJOBTYPE("Uvra");

    private final String value;

    JobTypeNames(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
