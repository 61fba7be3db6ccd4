/*
 * An unchecked exception, so steps can fail through methods that declare no exceptions, as
 * ResolvConf.update does by wrapping its failures.
 */
package com.selretec.common.utils;

/**
 * Failure of a step that prepares a replica to boot.
 */
public class SysprepException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SysprepException(String message) {
        super(message);
    }

    public SysprepException(String message, Throwable cause) {
        super(message, cause);
    }

    public SysprepException(Throwable cause) {
        super(cause);
    }
}
