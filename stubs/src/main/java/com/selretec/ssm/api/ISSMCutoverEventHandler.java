// Stand-in for the system-state manager's programming interface: the receiver of cutover progress.
package com.selretec.ssm.api;

/**
 * A single progress callback.
 */
public interface ISSMCutoverEventHandler {

    /**
     * Stage Integer.MAX_VALUE ends a successful cutover, a negative stage a failed one.
     */
    void cutoverStatusNotify(SSMCutoverStatus cutoverStatus);
}
