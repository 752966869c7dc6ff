package com.ironsource.aura.sdk.feature.delivery;

/**
 * The url is not a Google Play app url (it may still redirect to one).
 */
public class GooglePlayWebUrlException extends Exception {

    public GooglePlayWebUrlException(String message) {
        super(message);
    }
}
