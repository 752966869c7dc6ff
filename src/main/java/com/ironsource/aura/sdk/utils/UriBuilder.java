package com.ironsource.aura.sdk.utils;

import android.net.Uri;

import java.util.Map;

/**
 * Builds a request url from a base url, path segments and query parameters.
 */
public class UriBuilder {

    public static Uri build(String baseUrl, String[] pathSegments, Map<String, String> queryParams) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        for (String segment : pathSegments) {
            builder.appendPath(segment);
        }
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}
