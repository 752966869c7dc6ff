package com.ironsource.aura.sdk.feature.offers;

/**
 * Thrown by an {@link OfferValidator} for an offer that must not be used.
 */
public class InvalidOfferException extends Exception {

    public InvalidOfferException(String message) {
        super(message);
    }

    public InvalidOfferException(String message, Throwable cause) {
        super(message, cause);
    }
}
