/*
 * Builds Retry instances from one of three fixed limits, optionally with exception classes that
 * also trigger another attempt.
 */
package com.selretec.utils.retry;

import java.util.concurrent.TimeUnit;

public class RetryFactory {
    /**
     * How long attempts go on, and the pause between them. A soft limit lets the attempt that is
     * running when the time is up finish; no attempt starts after it.
     */
    public enum Limit {
        SOFT2MIN(TimeUnit.MINUTES.toMillis(2), TimeUnit.SECONDS.toMillis(2)),
        SOFT45MIN(TimeUnit.MINUTES.toMillis(45), TimeUnit.SECONDS.toMillis(5)),
        /**
         * Each limit pairs a total time with a pause: SOFT2MIN allows about 60 pauses of 2 s,
         * while SOFT7DAY waits 30 s between attempts.
         */
        SOFT7DAY(TimeUnit.DAYS.toMillis(7), TimeUnit.SECONDS.toMillis(30));

        final long totalMillis;
        final long pauseMillis;

        Limit(long totalMillis, long pauseMillis) {
            this.totalMillis = totalMillis;
            this.pauseMillis = pauseMillis;
        }
    }

    private RetryFactory() {
    }

    public static Retry build(Limit limit) {
        // With an empty class list, only RetryException asks for another attempt.
        return new Retry(limit, new Class<?>[0]);
    }

    /**
     * Exceptions of the given classes also count as a request for another attempt.
     */
    public static Retry build(Limit limit, Class<?>[] retryOn) {
        // Retry keeps the given array as it is and does not copy it.
        return new Retry(limit, retryOn);
    }
}
