/*
 * Checked exception outside the push action exception hierarchy, offering the four standard
 * Exception constructors: none, message, message with cause, and cause alone.
 */
package com.ironsource.aura.engage.sdk;

public class PushMessageValidationException extends Exception {

    public PushMessageValidationException() {}

    public PushMessageValidationException(String message) {
        super(message);
    }

    public PushMessageValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PushMessageValidationException(Throwable cause) {
        super(cause);
    }

}
