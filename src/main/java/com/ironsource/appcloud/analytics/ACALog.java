/*
 * Package-level logger for the analytics library. debug, info, error and logElapsed all pass
 * through log, which needs a logger set through setLogger. USER messages go to that logger through
 * dispatchToLogger, and DEV messages go to logcat with a caller prefix while
 * AppCloudAnalytics.DEBUG is true.
 */
package com.ironsource.appcloud.analytics;

import android.util.Log;

class ACALog {

    public enum Scope {
        USER, // forwarded to the set logger
        DEV // to adb logcat only
    }

    /**
     * While this is null, log drops every message of both scopes, so even DEV output to logcat
     * needs some logger to be set.
     */
    static IAppCloudAnalyticsLogger logger;


    public static void debug(String msg, Scope logScope) {
        log(msg, logScope, Log.DEBUG);

    }

    public static void debug(String msg) {
        log(msg, Scope.DEV, Log.DEBUG);

    }

    public static void info(String msg, Scope logScope) {
        log(msg, logScope, Log.INFO);

    }

    public static void error(String msg, Scope logScope) {
        log(msg, logScope, Log.ERROR);

    }

    public static void logElapsed(String message, long startIsaLogNanoTime) {
        long duration = System.nanoTime() - startIsaLogNanoTime;
        // Dividing nanoseconds by 1,000,000 truncates to whole milliseconds. A start 25,400,000 ns
        // ago gives "... in 25ms" at WARN, while anything up to 10 ms is logged at VERBOSE.
        long durationInMillis = duration / 1000000;
        log(message + " in " + durationInMillis + "ms", Scope.DEV, durationInMillis > 10 ? Log.WARN : Log.VERBOSE);

    }

    static void setLogger(IAppCloudAnalyticsLogger logger) {
        ACALog.logger = logger;
    }

    static IAppCloudAnalyticsLogger getLogger() {
        return logger;
    }

    private static void log(String msg, Scope logScope, int logType) {
        // Reading the static field once means a concurrent setLogger(null) after the null check
        // cannot turn the dispatch into a call on null.
        IAppCloudAnalyticsLogger localRef = logger;
        if (localRef != null) {
            switch (logScope) {
                case USER:
                    dispatchToLogger(localRef, msg, logType);
                    break;
                case DEV:
                    if (AppCloudAnalytics.DEBUG) {
                        logToLogcat(logType, msg);
                    }
                    break;
            }
        }
    }


    private static void dispatchToLogger(IAppCloudAnalyticsLogger logger, String msg, int logType) {
        if (logger != null) {
            switch (logType) {
                case Log.VERBOSE:
                    logger.v(msg);
                    break;
                case Log.DEBUG:
                    logger.d(msg);
                    break;
                case Log.INFO:
                    logger.i(msg);
                    break;
                case Log.WARN:
                    logger.w(msg);
                    break;
                case Log.ERROR:
                    logger.e(msg);
                    break;
            }
        }
    }

    private static void logToLogcat(int logType, String msg) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        if (stack != null) {
            // As in APELogManager, index 5 assumes the stack-walk frames, logToLogcat, log and one
            // public entry method sit above the caller; every public method here calls log
            // directly, so the depth is the same for each of them.
            final int callerIndex = 5;

            if (stack.length > callerIndex) {
                StackTraceElement caller = stack[callerIndex];
                String callerClassName = caller.getClassName();
                String className = callerClassName.substring(callerClassName.lastIndexOf(".") + 1);

                msg = "T:" + Thread.currentThread().getName() + " | "
                        + className + " , " + caller.getMethodName()
                        + "() | " + msg;
            }
        }

        Log.println(logType, "ACA_V1", msg);
    }

}
