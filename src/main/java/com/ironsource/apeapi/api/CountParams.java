/*
 * Turns a RequestConfig into query parameters, giving an empty map for a null config or a null
 * expected status.
 */
package com.ironsource.apeapi.api;

import com.ironsource.apeapi.api.request.RequestConfig;

import java.util.HashMap;
import java.util.Map;

class CountParams {

    static Map<String, String> countParams(RequestConfig params) {
        Map<String, String> result = new HashMap<>();
        if (params != null) {
            if (params.getExpectedStatus() != null) {
                // Example: an expected status of 5 gives the single entry count=5.
                result.put("count", String.valueOf(params.getExpectedStatus()));
            }
        }
        return result;
    }
}
