/*
 * Routes library log messages by scope and priority. debug, warning and error each call log with
 * an android.util.Log priority. log checks the config's getCacheEnabled flag and the compatible
 * flag, then either writes to logcat with a caller prefix or passes the message to the config's
 * listener through dispatch. Nothing is written while getCacheEnabled is false.
 */
package com.ironsource.apeapi.internal.log;

import android.util.Log;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.ApiEventListener;

public class APELogManager {

    /**
     * Whether developer-scope logs are written to logcat
     */
    public static final boolean ENABLE_DEVELOPER_LOGS = APEAPIManager.compatible;

    public enum ELogScope {
        LIB_USER, // forwarded to the configured logger
        LIB_DEVELOPER // to adb logcat only
    }

    public static void debug(String msg, ELogScope logScope) {
        log(msg, logScope, Log.DEBUG);

    }

    public static void warning(String msg, ELogScope logScope) {
        log(msg, logScope, Log.WARN);

    }

    public static void error(String msg, ELogScope logScope) {
        log(msg, logScope, Log.ERROR);

    }


    private static void log(String msg, ELogScope logScope, int logType) {
        APEAPIManager.ManagerConfig config =  APEAPIManager.INSTANCE.getConfig();
        if (config.getCacheEnabled()) {
            // When compatible is true the scope is ignored and every message goes to logcat.
            if (APEAPIManager.compatible) {
                logToLogcat(logType, msg);
            } else {
                // LIB_USER messages go to the configured listener, and LIB_DEVELOPER messages go
                // only to logcat, gated by ENABLE_DEVELOPER_LOGS.
                switch (logScope) {
                    case LIB_USER:
                        dispatch(config.getLogger(), msg, logType);
                        break;
                    case LIB_DEVELOPER:
                        if (ENABLE_DEVELOPER_LOGS) {
                            logToLogcat(logType, msg);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Maps each priority to one listener callback: VERBOSE to onError, DEBUG to onSuccess, INFO to
     * onCancel, WARN to onProgress and ERROR to onComplete; a null listener or any other priority
     * drops the message.
     */
    private static void dispatch(ApiEventListener listener, String msg, int logType) {
        if (listener != null) {
            switch (logType) {
                case Log.VERBOSE:
                    listener.onError(msg);
                    break;
                case Log.DEBUG:
                    listener.onSuccess(msg);
                    break;
                case Log.INFO:
                    listener.onCancel(msg);
                    break;
                case Log.WARN:
                    listener.onProgress(msg);
                    break;
                case Log.ERROR:
                    listener.onComplete(msg);
                    break;
            }
        }
    }

    private static void logToLogcat(int logType, String msg) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        if (stack != null) {
            // Index 5 assumes the stack holds the stack-walk frames, then logToLogcat, log and the
            // public level method, so it lands on the code that called debug, warning or error;
            // calling logToLogcat from a different depth would name the wrong method.
            final int callerIndex = 5;

            if (stack.length > callerIndex) {
                StackTraceElement caller = stack[callerIndex];
                String callerClassName = caller.getClassName();
                // The simple name is the text after the last dot, so "com.example.Foo" gives
                // "Foo"; with no dot, lastIndexOf is -1 and the whole name is kept.
                String className = callerClassName.substring(callerClassName.lastIndexOf(".") + 1);

                // Produces text such as "T:main | Foo , onCreate() | msg"; when the stack has six
                // frames or fewer, the message is logged without this prefix.
                msg = "T:" + Thread.currentThread().getName() + " | "
                        + className + " , " + caller.getMethodName()
                        + "() | " + msg;
            }
        }

        Log.println(logType, "IS_APE_V1", msg);
    }
}
