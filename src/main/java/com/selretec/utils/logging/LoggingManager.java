/*
 * Hands out Commons Logging loggers named after a class, for use in static fields; the class
 * itself cannot be instantiated.
 */
package com.selretec.utils.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggingManager {
    private LoggingManager() {
    }

    public static Log getStaticLogger(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }
}
