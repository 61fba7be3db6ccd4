/*
 * Offers a static sleep in milliseconds built on Guava's uninterruptible sleep, so callers need
 * not handle InterruptedException.
 */
package com.selretec.common.utils;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.TimeUnit;

/**
 * Sleeps the whole time even when the thread is interrupted; the interrupt stays set for the
 * caller.
 */
public class RobustThreadSleeper {
    private RobustThreadSleeper() {
    }

    public static void sleep(long millis) {
        Uninterruptibles.sleepUninterruptibly(millis, TimeUnit.MILLISECONDS);
    }
}
