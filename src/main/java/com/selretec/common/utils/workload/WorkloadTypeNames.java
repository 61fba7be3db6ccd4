/*
 * Ties each workload type to the name that jobs of that type are looked up by.
 */
package com.selretec.common.utils.workload;

/**
 * Workload type names, the keys under which the job factory finds a job builder.
 */
public enum WorkloadTypeNames {
    /**
     * value() returns "FullServer", not the constant's own name.
     */
    LINUXFULLSERVERFAILOVERWORKLOAD("FullServer");

    private final String value;

    WorkloadTypeNames(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
