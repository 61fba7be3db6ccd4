/*
 * Statuses a realization problem can carry; VerifyResult checks the two failure kinds.
 */
package com.selretec.uvra.job;

public enum Trouble
{
    BUILD_WILL_FAIL,
    DESTROY_WILL_FAIL,
    WARNING
}
