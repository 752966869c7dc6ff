/*
 * Fetches a URL and hands the body to the listener as a Gson JsonElement tree, with no mapping to
 * model classes. The body bytes are decoded with the charset named in the response headers and
 * parsed. The tree is wrapped in a success response whose cache entry
 * VolleyUtils.parseIgnoreCacheHeaders builds from the request's ttl and soft ttl. Parse failures
 * come back as Volley error responses rather than thrown exceptions.
 */
package com.ironsource.aura.sdk.network.volley.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.NetworkError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.network.volley.VolleyUtils;

import java.io.IOException;

/**
 * Basic {@link JsonElement} parsing request
 */
public class JsonElementRequest extends BaseAuraJsonRequest<JsonElement> {

    private JsonParser jsonParser;

    public JsonElementRequest(int method,
                              String url,
                              Response.Listener<JsonElement> listener,
                              Response.ErrorListener errorListener) {
        // A ttl and soft ttl of 0 are passed on unchanged; what they mean for caching is left to
        // VolleyUtils.parseIgnoreCacheHeaders.
        this(method, url, 0, 0, listener, errorListener);
    }

    public JsonElementRequest(int method,
                              String url,
                              long ttl,
                              long softTtl,
                              Response.Listener<JsonElement> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, ttl, softTtl, listener, errorListener);

        jsonParser = new JsonParser();
    }

    @Override
    protected Response<JsonElement> parseNetworkResponse(NetworkResponse response) {
        Response<JsonElement> result;
        try {
            long start = System.nanoTime();
            // HttpHeaderParser.parseCharset falls back to ISO-8859-1 when Content-Type names no
            // charset; an unknown charset name makes this String constructor throw
            // UnsupportedEncodingException, which is the IOException caught below.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JsonElement jsonElement = jsonParser.parse(jsonString);
            result = Response.success(jsonElement, VolleyUtils.parseIgnoreCacheHeaders(response, getTtl(), getSoftTtl()));
            // The timing runs from before decoding until after the success response is built, so
            // it covers decoding, parsing and cache-entry creation, and it is never logged when
            // parsing throws.
            ALog.INSTANCE.logPerformance("Parsed network response into JSON"
                    + " (" + getBaseUrl() + ")", start);
        } catch (JsonSyntaxException e) {
            // Syntax and IO failures become ParseError, while JsonIOException is wrapped in NetworkError
            // instead.
            result = Response.error(new ParseError(e));
        } catch (JsonIOException e) {
            result = Response.error(new NetworkError(e));
        } catch (IOException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }
}
