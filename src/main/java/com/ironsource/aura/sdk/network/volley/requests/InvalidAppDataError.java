/*
 * A VolleyError with message and optional cause constructors, returned when parsed app data fails
 * validation.
 */
package com.ironsource.aura.sdk.network.volley.requests;

import com.android.volley.VolleyError;

public class InvalidAppDataError extends VolleyError {

    public InvalidAppDataError(String message) {
        super(message);
    }

    public InvalidAppDataError(String message, Throwable cause) {
        super(message, cause);
    }
}
