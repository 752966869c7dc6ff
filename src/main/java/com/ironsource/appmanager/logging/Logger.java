package com.ironsource.appmanager.logging;

import android.util.Log;

/**
 * The app's log: every message goes to logcat under one tag, prefixed with the calling class and method.
 */
public class Logger {

    private static final String TAG = "AppManager";

    public static void verbose(String message) {
        Log.v(TAG, withCaller(message));
    }

    public static void debug(String message) {
        Log.d(TAG, withCaller(message));
    }

    public static void info(String message) {
        Log.i(TAG, withCaller(message));
    }

    public static void warning(String message) {
        Log.w(TAG, withCaller(message));
    }

    public static void error(String message) {
        Log.e(TAG, withCaller(message));
    }

    public static void log(String message) {
        Log.d(TAG, withCaller(message));
    }

    /** Logs the method that calls it. */
    public static void logCall() {
        Log.d(TAG, withCaller("called"));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, withCaller(String.valueOf(throwable)), throwable);
    }

    private static String withCaller(String message) {
        // [0] withCaller, [1] the Logger method, [2] its caller, on ART and the JVM alike (a thread's
        // own stack trace starts with the runtime's frames, which differ between the two)
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 3) {
            return message;
        }
        StackTraceElement caller = stack[2];
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + ": " + message;
    }
}
