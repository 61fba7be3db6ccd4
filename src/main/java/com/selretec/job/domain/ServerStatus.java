/*
 * Three restart-related outcomes for a server: needs restarting, supports restarting, or error.
 */
package com.selretec.job.domain;

public enum ServerStatus
{
    NeedRestarting, 
    SupportsRestarting, 
    Error;
}
