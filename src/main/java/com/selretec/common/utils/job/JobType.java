/*
 * Constants with no values, used by name.
 */
package com.selretec.common.utils.job;

/**
 * Job type tag given to the engine connections a job creates.
 */
public enum JobType {
    LVRA_JOB,
    FFO,
    FFO_BACKUP
}
