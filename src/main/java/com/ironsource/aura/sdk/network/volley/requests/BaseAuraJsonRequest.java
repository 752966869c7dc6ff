package com.ironsource.aura.sdk.network.volley.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonRequest;
import com.ironsource.aura.sdk.api.Aura;
import com.ironsource.aura.sdk.utils.Utils;

public abstract class BaseAuraJsonRequest<T> extends JsonRequest<T> {

    /**
     * TTL values passed in here are handed to VolleyUtils.parseIgnoreCacheHeaders by the
     * subclasses; 0 is used when a constructor omits them.
     */
    private long ttl;
    private long softTtl;

    private boolean cacheHit;

    public BaseAuraJsonRequest(int method,
                               String url,
                               Response.Listener<T> listener,
                               Response.ErrorListener errorListener) {
        this(method, url, 0, 0, listener, errorListener);
    }

    public BaseAuraJsonRequest(int method,
                               String url,
                               String requestBody,
                               Response.Listener<T> listener,
                               Response.ErrorListener errorListener) {
        this(method, url, requestBody, 0, 0, listener, errorListener);
    }

    public BaseAuraJsonRequest(int method,
                               String url,
                               long ttl,
                               long softTtl,
                               Response.Listener<T> listener,
                               Response.ErrorListener errorListener) {
        this(method, url, null, ttl, softTtl, listener, errorListener);
    }

    public BaseAuraJsonRequest(int method,
                               String url,
                               String requestBody,
                               long ttl,
                               long softTtl,
                               Response.Listener<T> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        this.ttl = ttl;
        this.softTtl = softTtl;

        // Chosen once per request from Aura.DEBUG at construction time.
        setRetryPolicy(Aura.DEBUG
                ? newRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                : newRetryPolicy(10 * 1000, 8, 2.0F));
    }

    /**
     * Each request gets its own policy, as a policy counts its own retries and timeout growth.
     * Release retries start with a 10 s timeout, up to 8 times, and Volley grows the timeout by the
     * 2.0 multiplier on each retry, for example 10 s, then 30 s, then 90 s. The debug variant keeps
     * Volley's default timeout and retry count but keeps the same AuthFailureError rule.
     */
    private static DefaultRetryPolicy newRetryPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        return new DefaultRetryPolicy(timeoutMs, maxRetries, backoffMultiplier) {
            @Override
            public void retry(VolleyError error) throws VolleyError {
                // Errors of type AuthFailureError are rethrown at once, so they are never retried.
                if (error instanceof AuthFailureError) {
                    throw error;
                }

                super.retry(error);
            }
        };
    }

    protected String getBaseUrl() {
        return Utils.getBaseUrl(getUrl());
    }

    @Override
    public String getCacheKey() {
        // Requests with the same method whose URLs give the same base URL share one cache entry.
        return getMethod() + ":" + getBaseUrl();
    }

    @Override
    public void addMarker(String tag) {
        super.addMarker(tag);
        // Reset on every marker, so cacheHit is true only while the latest marker is "cache-hit".
        cacheHit = false;

        if (tag.equals("cache-hit")) {
            cacheHit = true;
        }
    }

    public long getSoftTtl() {
        return softTtl;
    }

    public long getTtl() {
        return ttl;
    }

    public boolean isCacheHit() {
        return cacheHit;
    }
}
