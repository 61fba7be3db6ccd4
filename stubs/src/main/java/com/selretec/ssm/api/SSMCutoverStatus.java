// Stand-in for the system-state manager's programming interface: one progress report of a cutover.
package com.selretec.ssm.api;

/**
 * Public fields; the percentage may be null.
 */
public class SSMCutoverStatus {

    public int Stage;
    public Integer PercentComplete;

    public SSMCutoverStatus(int stage, Integer percentComplete) {
        this.Stage = stage;
        this.PercentComplete = percentComplete;
    }
}
