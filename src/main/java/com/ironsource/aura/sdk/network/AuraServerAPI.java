/*
 * Builds request URLs for the settings, app and feed routes and hands the resulting Volley
 * requests to the shared queue in VolleyRequestManager. Each public method puts the application
 * key and a second identifier into a query map. It then passes the caller's request parameters,
 * the path segments and that map to UriBuilder, wraps the URL in a route-specific request class
 * and returns the request as added to the queue. Only getFeed reads the optional filters of the
 * OfferRequest, turning their arrays into comma-separated values through the two join helpers.
 */
package com.ironsource.aura.sdk.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ironsource.aura.sdk.feature.offers.OfferRequest;
import com.ironsource.aura.sdk.feature.offers.model.AppData;
import com.ironsource.aura.sdk.feature.offers.model.ProductFeedData;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;
import com.ironsource.aura.sdk.network.volley.VolleyResponseListener;
import com.ironsource.aura.sdk.network.volley.requests.LoadAndProcessOfferRequest;
import com.ironsource.aura.sdk.network.volley.requests.LoadAppRequest;
import com.ironsource.aura.sdk.network.volley.requests.LoadSettingsRequest;
import com.ironsource.aura.sdk.utils.UriBuilder;

import java.util.HashMap;
import java.util.Map;

public class AuraServerAPI {

    /**
     * Path segments for each route; app and feed requests add the offer UID as a second segment,
     * as in apps/<uid>.
     */
    private static final String OFFERS_API_ROUTE = "config";
    private static final String APP_API_ROUTE = "apps";
    private static final String FEED_API_ROUTE = "feed";

    /**
     * Query parameter keys; every route sends tk and cd, while the rest are sent only by getFeed
     * and only when set.
     */
    private static final String QP_DELIVERY_METHOD = "dm";
    private static final String QP_TOKEN = "tk";
    private static final String QP_CID = "cd";
    private static final String QP_FIELDS = "fields";
    private static final String QP_FILTER_CATEGORIES = "categories";
    private static final String QP_FILTER_TAGS = "tags";

    /**
     * Retrieves the settings from the "config" route.
     *
     * @return The volley request.
     */
    public static Request<Map<String, Object>> getSettings(Context auraContext, String applicationKey,
                                         String requestParameters,
                                         long timeToLive,
                                         long maxStaleHickUpDelay,
                                         String cacheFilePrefix,
                                         VolleyResponseListener<Map<String, Object>> volleyResponseListener){
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put(QP_TOKEN, applicationKey);
        queryParams.put(QP_CID, cacheFilePrefix);
        // The route is the only path segment here, so the settings URL does not depend on any
        // offer UID.
        String url = UriBuilder.build(requestParameters, new String[]{OFFERS_API_ROUTE}, queryParams).toString();
        // One listener object serves as both the success and the error callback; timeToLive and
        // maxStaleHickUpDelay are passed through unchanged.
        LoadSettingsRequest loadSettingsRequest =  new LoadSettingsRequest(url, timeToLive, maxStaleHickUpDelay, volleyResponseListener, volleyResponseListener);
        // Returns at once; the response arrives later through the listener, and the returned
        // request can be used to cancel it.
        return VolleyRequestManager.INSTANCE.performRequest(auraContext, loadSettingsRequest);
    }

    /**
     * Retrieves an App object from the "apps" route.
     *
     * @return The volley request.
     */
    public static Request<AppData> getApp(Context context,
                                          String applicationKey,
                                          String requestParameters,
                                          String eventName,
                                          OfferRequest requestBuilder,
                                          Response.Listener<AppData> apiSuccessListener,
                                          Response.ErrorListener apiErrorListener) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put(QP_TOKEN, applicationKey);
        // Here cd carries the event name rather than the cache prefix used by getSettings.
        queryParams.put(QP_CID, eventName);
        String url = UriBuilder.build(requestParameters, new String[]{APP_API_ROUTE, requestBuilder.getUID()}, queryParams).toString();
        LoadAppRequest loadAppRequest = new LoadAppRequest(url, requestBuilder, apiSuccessListener, apiErrorListener);
        return VolleyRequestManager.INSTANCE.performRequest(context, loadAppRequest);
    }

    /**
     * Retrieves a Feed object from the "feed" route.
     *
     * @return The volley request.
     */
    public static Request<ProductFeedData> getFeed(Context context,
                                                   String applicationKey,
                                                   String requestParameters,
                                                   String eventName,
                                                   OfferRequest requestBuilder,
                                                   Response.Listener<ProductFeedData> apiSuccessListener,
                                                   Response.ErrorListener apiErrorListener) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put(QP_TOKEN, applicationKey);
        queryParams.put(QP_CID, eventName);
        // Each optional filter is added only when non-null, so an absent filter leaves its key out
        // of the URL; an empty array still adds the key with an empty value.
        if (requestBuilder.getDeliveryMethodDataType() != null) {
            queryParams.put(QP_DELIVERY_METHOD, requestBuilder.getDeliveryMethodDataType().asString());
        }
        if (requestBuilder.getFields() != null) {
            queryParams.put(QP_FIELDS, joinStrings(requestBuilder.getFields()));
        }
        if (requestBuilder.getCategoryIds() != null) {
            queryParams.put(QP_FILTER_CATEGORIES, joinInts(requestBuilder.getCategoryIds()));
        }
        if (requestBuilder.getTagIds() != null) {
            queryParams.put(QP_FILTER_TAGS, joinInts(requestBuilder.getTagIds()));
        }
        String url = UriBuilder.build(requestParameters, new String[]{FEED_API_ROUTE, requestBuilder.getUID()}, queryParams).toString();
        // Unlike getApp, the URL is wrapped in LoadAndProcessOfferRequest, which gets the same
        // OfferRequest.
        LoadAndProcessOfferRequest loadFeedRequest = new LoadAndProcessOfferRequest(url, requestBuilder, apiSuccessListener, apiErrorListener);

        return VolleyRequestManager.INSTANCE.performRequest(context, loadFeedRequest);
    }

    /**
     * Joins with commas, e.g. {"a","b"} gives "a,b" and an empty array gives an empty string; a
     * null array throws NullPointerException, and getFeed checks for null before each call.
     */
    private static String joinStrings(String[] strings) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i< strings.length; i++) {
            sb.append(strings[i]).append(",");
        }
        // drop the trailing separator
        if (sb.length() > 0) {
            // Only runs when something was appended, so an empty result is never trimmed.
            sb.delete(sb.length()-1, sb.length());
        }
        return sb.toString();
    }

    /**
     * Same joining as joinStrings for int arrays, e.g. {3,7} gives "3,7".
     */
    private static String joinInts(int[] ints) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i< ints.length; i++) {
            sb.append(ints[i]).append(",");
        }
        // drop the trailing separator
        if (sb.length() > 0) {
            sb.delete(sb.length()-1, sb.length());
        }
        return sb.toString();
    }

}
