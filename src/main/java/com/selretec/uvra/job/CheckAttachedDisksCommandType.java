/*
 * Pairs a retry policy with a check extent for CheckAttachedDisks. The first constant retries
 * until every disk has a readable device file. The second makes one pass and accepts any existing
 * device file. The nested enums are private and are exposed only through the two boolean queries.
 */
package com.selretec.uvra.job;

public enum CheckAttachedDisksCommandType {
    RetryUntilAllDisksAreAttachedToApplianceAndReadable(CheckRetryPolicy.RetryUntilAllPassCheck,
            CheckExtent.ExistenceOfReadableDeviceFile),

    DetermineWhichDisksAreCurrentlyAttached(CheckRetryPolicy.NeverRetries, CheckExtent.ExistenceOfDeviceFile);

    private static enum CheckRetryPolicy {
        RetryUntilAllPassCheck, NeverRetries
    }

    private static enum CheckExtent {
        ExistenceOfDeviceFile, ExistenceOfReadableDeviceFile
    }

    private final CheckRetryPolicy retryPolicy;
    private final CheckExtent extent;

    CheckAttachedDisksCommandType(CheckRetryPolicy retryPolicy, CheckExtent extent) {
        this.retryPolicy = retryPolicy;
        this.extent = extent;
    }

    public boolean shouldRetryUntilAllChecksPass() {
        return retryPolicy == CheckRetryPolicy.RetryUntilAllPassCheck;
    }

    public boolean shouldCheckReadabilityOfDevice() {
        return extent == CheckExtent.ExistenceOfReadableDeviceFile;
    }

}
