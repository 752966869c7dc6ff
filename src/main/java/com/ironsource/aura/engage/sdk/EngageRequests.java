package com.ironsource.aura.engage.sdk;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;

import java.io.UnsupportedEncodingException;

/**
 * JSON POST requests to the Engage server. Each request is queued on the shared Volley queue as it
 * is built, so a caller may wait on it (VolleyUtils.requestAndWait) or just leave it to its
 * listeners. Answers are never cached.
 */
class EngageRequests {

    /**
     * The answer is handed over as text.
     */
    static Request<String> createPostRequest(Context context, String url, String body,
                                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Request<String> request = new JsonRequest<String>(Request.Method.POST, url, body, listener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(readBody(response), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
        return enqueue(context, request);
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
                    return Response.success(new JsonParser().parse(readBody(response)), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
        return enqueue(context, request);
    }

    private static String readBody(NetworkResponse response) throws UnsupportedEncodingException {
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
    }

    private static <T> Request<T> enqueue(Context context, Request<T> request) {
        request.setShouldCache(false);
        return VolleyRequestManager.INSTANCE.performRequest(context.getApplicationContext(), request);
    }
}
