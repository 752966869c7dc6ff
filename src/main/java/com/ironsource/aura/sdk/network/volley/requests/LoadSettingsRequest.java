/*
 * Loads a settings document with a GET request and returns its top-level JSON object as a
 * Map<String, Object> parsed by Gson. The body is decoded with the response charset. The success
 * response carries a cache entry built from the request's ttl and soft ttl.
 */
package com.ironsource.aura.sdk.network.volley.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.NetworkError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.network.volley.VolleyUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Settings parsing request
 */
public class LoadSettingsRequest extends BaseAuraJsonRequest<Map<String, Object>> {

    public LoadSettingsRequest(String url,
                               long ttl,
                               long softTtl,
                               Response.Listener<Map<String, Object>> listener,
                               Response.ErrorListener errorListener) {
        super(Method.GET, url, ttl, softTtl, listener, errorListener);
    }

    @Override
    protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
        // isCacheHit() is true only when the last marker added to this request was "cache-hit",
        // since addMarker resets the flag on every other tag.
        ALog.INSTANCE.d("isCachedHit() = " + isCacheHit());
        Response<Map<String, Object>> result;
        try {
            long start = System.nanoTime();
            String settingsString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // The anonymous TypeToken subclass keeps the generic Map<String, Object> type that a
            // class literal loses to erasure; with Object values Gson turns JSON numbers into
            // Double and nested objects into maps.
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> settingsMap = new Gson().fromJson(settingsString,
                    type);

            result = Response.success(settingsMap, VolleyUtils.parseIgnoreCacheHeaders(response,
                    getTtl(),
                    getSoftTtl()));
            ALog.INSTANCE.logPerformance("Parsed to map" +
                    " (" + getBaseUrl() + ")", start);
        } catch (JsonSyntaxException e) {
            // Syntax and IO failures become ParseError; JsonIOException is wrapped in NetworkError.
            result = Response.error(new ParseError(e));
        } catch (JsonIOException e) {
            result = Response.error(new NetworkError(e));
        } catch (IOException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }
}
