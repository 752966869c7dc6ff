package com.ironsource.aura.sdk.feature.delivery;

/**
 * The url is a Google Play app url, but of another package than the offer's.
 */
public class GooglePlayWrongAppReferredException extends GooglePlayWebUrlException {

    public GooglePlayWrongAppReferredException(String message) {
        super(message);
    }
}
