/*
 * Abstract checked base for push action failures, carrying a message and an optional cause.
 */
package com.ironsource.aura.engage.sdk;

public abstract class PushMessageActionException extends Exception {

    public PushMessageActionException(String msg) {
        super(msg);
    }

    public PushMessageActionException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
