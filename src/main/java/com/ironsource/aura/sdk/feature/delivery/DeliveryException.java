package com.ironsource.aura.sdk.feature.delivery;

/**
 * The offer cannot be delivered: its token is invalid or supports none of the given methods.
 */
public class DeliveryException extends Exception {

    public DeliveryException(String message) {
        super(message);
    }

    public DeliveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
