/*
 * Exception for open-link push actions, passing a message and an optional cause to the
 * PushMessageActionException base.
 */
package com.ironsource.aura.engage.sdk;

public class PushMessageOpenLinkException extends PushMessageActionException {

    public PushMessageOpenLinkException(String message) {
        super(message);
    }

    public PushMessageOpenLinkException(String message, Throwable cause) {
        super(message, cause);
    }
}
