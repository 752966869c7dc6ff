/*
 * PushMessageActionException subtype built from a message only, with no cause.
 */
package com.ironsource.aura.engage.sdk;

public class UnsupportedActionFormatException extends PushMessageActionException {

    public UnsupportedActionFormatException(String message) {
        super(message);
    }
}
