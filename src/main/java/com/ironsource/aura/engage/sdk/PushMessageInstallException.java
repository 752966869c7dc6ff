/*
 * Checked install-action failure with a message and optional cause, thrown by
 * PushMessageInstallAction.
 */
package com.ironsource.aura.engage.sdk;

public class PushMessageInstallException extends PushMessageActionException {

    public PushMessageInstallException(String msg) {
        super(msg);
    }

    public PushMessageInstallException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
