/*
 * A static helper for searching a chain of exception causes.
 */
package com.selretec.common.utils;

public class ThrowableHelpers {
    private ThrowableHelpers() {
    }

    /**
     * Whether the throwable or any of its causes is an instance of the type.
     */
    public static boolean recursiveHas(Throwable throwable, Class<? extends Throwable> type) {
        // Checks the throwable itself first, then each cause until getCause returns null; a null
        // throwable gives false.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
