package com.ironsource.aura.sdk.feature.offers;

import com.android.volley.VolleyError;

/**
 * An offer could not be loaded from the server; carries the request url and the Volley error.
 */
public class OfferLoadFailedException extends Exception {

    private final String requestUrl;

    public OfferLoadFailedException(String message, String requestUrl, VolleyError volleyError) {
        super(message, volleyError);
        this.requestUrl = requestUrl;
    }

    public String getRequestUrl() {
        return requestUrl;
    }
}
