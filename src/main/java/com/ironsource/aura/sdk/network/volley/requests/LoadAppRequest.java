/*
 * Loads a single app with a GET request and returns it as validated AppData. An empty body
 * succeeds with a null result. Otherwise the first element of the top-level JSON array is mapped
 * with AppData.fromJson. Data that fails AppData.isAppDataValid becomes an InvalidAppDataError
 * carrying its invalid reason. The ttl values come from the OfferRequest, as in the feed request.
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
import com.ironsource.aura.sdk.api.Aura;
import com.ironsource.aura.sdk.feature.offers.OfferRequest;
import com.ironsource.aura.sdk.feature.offers.model.AppData;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.network.volley.VolleyUtils;

import java.io.IOException;

public class LoadAppRequest extends BaseAuraJsonRequest<AppData> {

    private final JsonParser jsonParser = new JsonParser();
    private final OfferRequest offerRequest;

    public LoadAppRequest(String url, OfferRequest offerRequest, Response.Listener<AppData> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, offerRequest.getRequestTtl(), offerRequest.getRequestSoftTtl(), listener, errorListener);

        this.offerRequest = offerRequest;
    }

    @Override
    protected Response<AppData> parseNetworkResponse(NetworkResponse response) {
        Response<AppData> result;
        try {
            long start = System.nanoTime();
            String productFeedString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // An empty body is a success, not an error, so the listener receives null, with a
            // cache entry built from the same ttl values as a full response.
            if (productFeedString.isEmpty()) {
                return Response.success(null, VolleyUtils.parseIgnoreCacheHeaders(response, getTtl(), getSoftTtl()));
            }

            JsonElement jsonElement = jsonParser.parse(productFeedString);
            ALog.INSTANCE.logPerformance("Parsed to JSON (" + getBaseUrl() + ")", start);

            start = System.nanoTime();
            // Only the first element of the top-level array is read; any further elements are
            // ignored.
            AppData appData = AppData.fromJson(jsonElement.getAsJsonArray().get(0));
            ALog.INSTANCE.logPerformance("Parsed JSON to AppData", start);

            if (!AppData.isAppDataValid(appData)) {
                // Invalid data yields an error response, which carries no cache entry, and the
                // error listener gets the invalid reason as the message.
                return Response.error(new InvalidAppDataError(appData.getInvalidReason()));
            }

            if (Aura.DEBUG) {
                ALog.INSTANCE.d("Got: " + appData);
            }

            start = System.nanoTime();
            ALog.INSTANCE.logPerformance("Processed product feed", start);
            result = Response.success(appData, VolleyUtils.parseIgnoreCacheHeaders(response,
                    getTtl(),
                    getSoftTtl()));
        } catch (JsonSyntaxException | IOException e) {
            result = Response.error(new ParseError(e));
        } catch (JsonIOException e) {
            result = Response.error(new NetworkError(e));
        }
        return result;
    }
}
