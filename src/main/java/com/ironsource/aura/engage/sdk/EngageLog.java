package com.ironsource.aura.engage.sdk;

/**
 * Static log of the SDK. Every message goes to the logger that AuraEngage.init sets (LogcatLogger);
 * before that nothing is logged.
 */
class EngageLog {

    /**
     * Shared by every user of this class; null keeps the SDK silent.
     */
    private static AuraEngageLogger logger;

    static void setLogger(AuraEngageLogger logger) {
        EngageLog.logger = logger;
    }

    static void debug(String message) {
        AuraEngageLogger localRef = logger;
        if (localRef != null) {
            localRef.d(message);
        }
    }

    static void info(String message) {
        AuraEngageLogger localRef = logger;
        if (localRef != null) {
            localRef.i(message);
        }
    }

    static void warning(String message) {
        AuraEngageLogger localRef = logger;
        if (localRef != null) {
            localRef.w(message);
        }
    }

    static void error(String message) {
        AuraEngageLogger localRef = logger;
        if (localRef != null) {
            localRef.e(message);
        }
    }

    /**
     * startNanos is a System.nanoTime() stamp. Over 10 ms is logged as a warning, else verbose.
     */
    static void logTiming(String message, long startNanos) {
        long durationInMillis = (System.nanoTime() - startNanos) / 1000000;
        AuraEngageLogger localRef = logger;
        if (localRef != null) {
            String line = message + " in " + durationInMillis + "ms";
            if (durationInMillis > 10) {
                localRef.w(line);
            } else {
                localRef.v(line);
            }
        }
    }

    static void logException(String message, Throwable throwable) {
        error(message + ": " + throwable);
    }
}
