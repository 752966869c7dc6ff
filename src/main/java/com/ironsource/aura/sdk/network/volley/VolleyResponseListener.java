/*
 * Base listener that takes both the success and the error callback for one request. On error it
 * records the HTTP status code and a readable message for subclasses, while a static helper
 * formats a VolleyError into a string in a different layout.
 */
package com.ironsource.aura.sdk.network.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ironsource.aura.sdk.log.ALog;

public abstract class VolleyResponseListener<T> implements Response.Listener<T>, Response.ErrorListener {

    protected int httpStatusCode;
    protected String errorMessage;

    private void setErrorFromResponse(VolleyError volleyError) {
        if (volleyError != null && volleyError.networkResponse != null) {
            NetworkResponse networkResponse = volleyError.networkResponse;
            httpStatusCode = networkResponse.statusCode;

            String statusCode = String.valueOf(httpStatusCode);
            String data = networkResponse.data != null ? new String(networkResponse.data) : null;
            // e.g. a 404 with body "missing" gives "HTTP 404 - missing"; the body is decoded with
            // the platform default charset, and without a network response httpStatusCode keeps
            // its previous value.
            errorMessage = "HTTP " + statusCode + (data != null ? " - " + data : "");
        } else {
            errorMessage = volleyError != null ? volleyError.toString() : "volleyError==null";
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        setErrorFromResponse(volleyError);
        ALog.INSTANCE.e("onErrorResponse: " + errorMessage, ALog.Scope.DEV);
    }

    public static String responseParser(VolleyError volleyError) {
        if (volleyError != null && volleyError.networkResponse != null) {
            NetworkResponse networkResponse = volleyError.networkResponse;
            String statusCode = String.valueOf(networkResponse.statusCode);
            // Puts the body first and the status after it, e.g. "missing (404)".
            return new String(networkResponse.data) + " (" + statusCode + ")";
        } else {
            return volleyError != null ? volleyError.toString() : "volleyError==null";
        }
    }

}
