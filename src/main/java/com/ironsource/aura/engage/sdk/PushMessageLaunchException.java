/*
 * Checked launch-action failure carrying only a message, with no cause.
 */
package com.ironsource.aura.engage.sdk;

public class PushMessageLaunchException extends PushMessageActionException {

    public PushMessageLaunchException(String msg) {
        super(msg);
    }
}
