/*
 * Static helpers for Volley: a blocking wait on a RequestFuture that rethrows the request's error,
 * a cache-entry builder that sets expiry from durations given by the caller instead of the
 * response's cache headers, and a test for connectivity errors.
 */
package com.ironsource.aura.sdk.network.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.ironsource.aura.sdk.log.ALog;

import java.util.Map;
import java.util.concurrent.ExecutionException;

public class VolleyUtils {

    /**
     * The request must already have the future as its listener and be queued; this only links the
     * two for cancellation and waits, returning null if the thread is interrupted.
     */
    public static <T> T requestAndWait(RequestFuture<T> future, Request<T> request) throws VolleyError {
        future.setRequest(request);
        T response = null;
        try {
            long startTime = System.nanoTime();
            response = future.get();
            ALog.INSTANCE.logPerformance("RequestAndWait (" + request.getUrl() + ")", startTime);
        } catch (InterruptedException e) {
            ALog.INSTANCE.e(e.toString(), ALog.Scope.DEV);
            e.printStackTrace();
        } catch (ExecutionException e) {
            // RequestFuture wraps the VolleyError passed to onErrorResponse in an
            // ExecutionException, so its cause is rethrown as is.
            throw (VolleyError) e.getCause();
        }
        return response;
    }

    public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response, long timeToLive, long maxStaleHickUpDelay) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;

        String dateStr = headers.get("Date");
        // A missing Date header leaves serverDate at 0.
        long serverDate = dateStr != null ? HttpHeaderParser.parseDateAsEpoch(dateStr) : 0;
        String serverEtag = headers.get("ETag");

        Cache.Entry cacheEntry = new Cache.Entry();
        cacheEntry.data = response.data;
        cacheEntry.etag = serverEtag;
        // without a positive stale delay the soft time to live equals the time to live
        maxStaleHickUpDelay = maxStaleHickUpDelay > 0 ? maxStaleHickUpDelay : timeToLive;
        cacheEntry.softTtl = now + maxStaleHickUpDelay; //soft time to live
        cacheEntry.ttl = now + timeToLive; //time to live
        cacheEntry.serverDate = serverDate;
        cacheEntry.responseHeaders = headers;

        return cacheEntry;
    }

    public static boolean isNetworkRelatedError(VolleyError volleyError) {
        // NoConnectionError counts here as a NetworkError subclass, while
        // ConnectionNotAllowedException is an AuthFailureError and so is not treated as
        // network-related.
        return (volleyError instanceof NetworkError || volleyError instanceof TimeoutError);
    }
}
