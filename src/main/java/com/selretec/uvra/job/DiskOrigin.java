/*
 * Says whether a job disk must be created, must already exist, or may be either.
 */
package com.selretec.uvra.job;

public enum DiskOrigin {
    Create, PreExisting, CreateOrPreExisting
}
