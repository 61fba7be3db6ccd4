/*
 * Unchecked, so any Callable can throw it to ask for another attempt without declaring it.
 */
package com.selretec.utils.retry;

/**
 * Thrown from inside a retried call to ask for another attempt.
 */
public class RetryException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
