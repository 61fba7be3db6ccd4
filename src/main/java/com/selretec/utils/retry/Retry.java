/*
 * Retries a Callable with a fixed pause until the time of its limit runs out. RetryFactory builds
 * the instances, and RetryException or the configured exception classes decide whether a failure
 * earns another attempt.
 */
package com.selretec.utils.retry;

import java.util.concurrent.Callable;

/**
 * Runs a call again while it asks for another attempt, until the limit: by throwing
 * RetryException (Retry.restart() does that) or an exception of one of the listed classes. When
 * the limit is reached, the last of those exceptions is thrown; any other exception ends the
 * attempts at once.
 */
public class Retry {
    private final RetryFactory.Limit limit;
    private final Class<?>[] retryOn;

    Retry(RetryFactory.Limit limit, Class<?>[] retryOn) {
        this.limit = limit;
        this.retryOn = retryOn;
    }

    public static void restart() {
        // Declared void but never returns, so a caller can use it as a plain statement inside the
        // retried call.
        throw new RetryException();
    }

    public <T> T run(Callable<T> callable) throws Exception {
        // The deadline is fixed once, before the first attempt, so the time spent inside attempts
        // also counts against it.
        long deadline = System.currentTimeMillis() + limit.totalMillis;
        while (true) {
            try {
                return callable.call();
            } catch (Exception e) {
                // Another attempt happens only if it could start by the deadline: with SOFT2MIN, a
                // failure 119 s in gives 119 + 2 > 120, so the exception is rethrown.
                if (!asksForRetry(e) || System.currentTimeMillis() + limit.pauseMillis > deadline) {
                    throw e;
                }
            }
            Thread.sleep(limit.pauseMillis);
        }
    }

    private boolean asksForRetry(Exception e) {
        if (e instanceof RetryException) {
            return true;
        }
        for (Class<?> type : retryOn) {
            if (type.isInstance(e)) {
                return true;
            }
        }
        return false;
    }
}
