/*
 * Wraps the OkHttp-backed Retrofit client so GET responses are served from and saved to a
 * CacheStore under one fixed tag. For a GET, execute first looks up the entry for requestTag. If
 * that entry is younger than maxAgeMillis, it returns a response built from the stored body.
 * Otherwise it calls the network, and on a 2xx status it reads the body and swaps the old entry
 * for a new one. It then returns a copy of the response built around that text. Other methods go
 * straight to the network.
 */
package com.ironsource.apeapi.internal.network;

import android.text.TextUtils;

import com.ironsource.apeapi.internal.cache.CacheEntry;
import com.ironsource.apeapi.internal.cache.CacheStore;
import com.ironsource.apeapi.internal.log.APELogManager;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedString;

/**
 * An implementation of {@link retrofit.client.Client} that caches into a local store.
 */
public class CachingClient extends OkClient {

    /**
     * Static counter shared by all instances; it only gives each client a number for log lines.
     */
    private static long instanceCount = 0;

    private final CacheStore cache;
    private final long maxAgeMillis;
    private final String requestTag;
    private final long requestId;

    public CachingClient(OkHttpClient okHttpClient, CacheStore cache, long maxAgeMillis, String requestTag) {
        super(okHttpClient);
        this.requestId = instanceCount++;
        this.cache = cache;
        this.maxAgeMillis = maxAgeMillis;
        this.requestTag = requestTag;
    }

    @Override
    public Response execute(Request request) throws IOException {
        APELogManager.debug("mCurrentRequestID:" + requestId + ", mRequestTag:" + requestTag + ", url: " + request.getUrl(), APELogManager.ELogScope.LIB_DEVELOPER);
        Response response = null;
        String method = request.getMethod();
        // Non-GET requests skip the cache entirely, both for reading and writing.
        if (!"GET".equals(method)) {
            return super.execute(request);
        }

        final String url = request.getUrl();
        // Lookup is by tag, not URL, so different URLs built with the same tag share one entry.
        CacheEntry entry = cache.findByTag(requestTag);
        if (entry != null) {
            // Age must be strictly below the limit: with maxAgeMillis 60000, an entry 59999 ms old
            // is served, one 60000 ms old triggers a network call.
            boolean isCacheUpToDate = System.currentTimeMillis() - entry.getTimestamp() < maxAgeMillis;
            APELogManager.debug("mCurrentRequestID:" + requestId + ", cache hit! isCacheUpToDate:" + isCacheUpToDate, APELogManager.ELogScope.LIB_DEVELOPER);
            if (isCacheUpToDate) {
                APELogManager.debug("mCurrentRequestID:" + requestId + ", returning cache response", APELogManager.ELogScope.LIB_DEVELOPER);
                String fakeCacheHeaderKey = "FAKE_CACHE_HEADER_KEY";
                String fakeCacheHeaderValue = "FAKE_CACHE_HEADER_VALUE";
                List<Header> cacheHeaders = new ArrayList<Header>();
                cacheHeaders.add(new Header(fakeCacheHeaderKey, fakeCacheHeaderValue));
                // Uses the stored status, an empty reason and a single marker header in place of
                // the real response headers.
                return new Response(url, entry.getStatus(), "", cacheHeaders, new TypedString(entry.getData()));
            }
        }

        // Execute normally (continue to original Client)
        response = executeNetwork(request);

        boolean isRequestSuccess = isSuccessful(response);
        APELogManager.debug("mCurrentRequestID:" + requestId + ", isRequestSuccess:" + isRequestSuccess, APELogManager.ELogScope.LIB_DEVELOPER);
        if (isRequestSuccess) {
            String body = readBody(response);
            // An empty 2xx body raises an IOException, so it is never cached and the old entry
            // stays.
            if (TextUtils.isEmpty(body)) {
                throw new IOException("Empty string in response body");
            }

            // The old entry is removed before the insert so the tag maps to the fresh body; a
            // failed insert is only logged and the response is still returned.
            if (entry != null) {
                APELogManager.debug("mCurrentRequestID:" + requestId + ", removing from cache", APELogManager.ELogScope.LIB_DEVELOPER);
                cache.remove(entry);
            }
            int status = response.getStatus();
            CacheEntry e = cache.insert(url, body, status, requestTag);
            boolean insertedSuccessfullyToCache = e != null;
            APELogManager.debug("mCurrentRequestID:" + requestId + ", insertedSuccessfullyToCache:" + insertedSuccessfullyToCache, APELogManager.ELogScope.LIB_DEVELOPER);
            // Re-create response with another stream of the already read body.
            response =
                    new Response(url, response.getStatus(), response.getReason(), response.getHeaders(),
                            new TypedString(body));
        }
        return response;
    }

    /**
     * Overridable seam for the real network call, keeping the cache logic in execute separate from
     * transport.
     */
    protected Response executeNetwork(Request request) throws IOException {
        APELogManager.debug("mCurrentRequestID:"+requestId+", called",APELogManager.ELogScope.LIB_DEVELOPER);
        return super.execute(request);
    }

    private String readBody(Response response) throws IOException {
        StringBuilder sb = new StringBuilder();

        TypedInput body = response.getBody();
        // Decodes with the platform default charset and joins lines without separators, so "a\nb"
        // becomes "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(body.in()));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    private boolean isSuccessful(Response r) {
        int status = r.getStatus();
        APELogManager.debug("mCurrentRequestID:"+requestId+", status:"+status, APELogManager.ELogScope.LIB_DEVELOPER);
        // Responses outside 200–299 are returned as-is, with their body unread and any stale cache
        // entry left in place.
        return status >= 200 && status < 300;
    }

}
