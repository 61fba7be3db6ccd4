/*
 * Adds to Realizable a check() that returns a boolean and may throw any Exception.
 */
package com.selretec.uvra.job.realizables;

public interface CheckableRealizable extends Realizable
{
    public abstract boolean check() throws Exception;
}
