package com.ironsource.aura.engage.sdk;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;

import java.io.UnsupportedEncodingException;

/**
 * Requests to the Engage server (JSON bodies). Each request is queued on the shared Volley queue as
 * it is built, so a caller may wait on it (VolleyUtils.requestAndWait) or just leave it to its
 * listeners. Answers are never cached (no cache entry is made for them).
 */
class EngageRequests {

    /**
     * The answer is handed over as text.
     */
    static Request<String> createPostRequest(Context context, String url, String body,
                                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return enqueue(context, createStringRequest(Request.Method.POST, url, body, listener, errorListener));
    }

    /**
     * A GET whose answer is handed over as text.
     */
    static Request<String> createGetRequest(Context context, String url,
                                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return enqueue(context, createStringRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    /**
     * The answer is handed over parsed as JSON.
     */
    static Request<JsonElement> createPostRequestForBody(Context context, String url, String body,
                                                         Response.Listener<JsonElement> listener, Response.ErrorListener errorListener) {
        Request<JsonElement> request = new JsonRequest<JsonElement>(Request.Method.POST, url, body, listener, errorListener) {
            @Override
            protected Response<JsonElement> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new JsonParser().parse(readBody(response)), null);
                } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
        return enqueue(context, request);
    }

    private static Request<String> createStringRequest(int method, String url, String body,
                                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return new JsonRequest<String>(method, url, body, listener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(readBody(response), null);
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
    }

    /**
     * The server answers JSON, which is UTF-8.
     */
    private static String readBody(NetworkResponse response) throws UnsupportedEncodingException {
        return new String(response.data, "UTF-8");
    }

    private static <T> Request<T> enqueue(Context context, Request<T> request) {
        request.setShouldCache(false);
        return VolleyRequestManager.INSTANCE.performRequest(context.getApplicationContext(), request);
    }
}
