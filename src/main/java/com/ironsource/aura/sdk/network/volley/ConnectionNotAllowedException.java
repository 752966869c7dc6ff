/*
 * Error thrown when the roaming or mobile-data rules block a request; as an AuthFailureError it
 * fits the throws clause of HttpStack.performRequest.
 */
package com.ironsource.aura.sdk.network.volley;

import com.android.volley.AuthFailureError;

public class ConnectionNotAllowedException extends AuthFailureError {

    public ConnectionNotAllowedException(String message) {
        super(message);
    }

}
