// Stand-in for the system-state manager's programming interface: the outcome of one check of a
// system-state configuration.
package com.selretec.ssm.api;

/**
 * A check's name, message key and state, held in public fields.
 */
public class SSMValidationResult {

    public enum ValidationState {
        PASS, WARNING, FAIL, UNKNOWN
    }

    public String name;
    public String message;
    public ValidationState state;

    public SSMValidationResult(String name, String message, ValidationState state) {
        this.name = name;
        this.message = message;
        this.state = state;
    }
}
