package com.ironsource.aura.sdk.api;

/**
 Thrown when a problem with the SDK token is found.
 */
public class InvalidTokenException extends RuntimeException {

    public InvalidTokenException() {
        super();
    }

    public InvalidTokenException(Throwable cause) {
        super(cause);
    }

    public InvalidTokenException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidTokenException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
