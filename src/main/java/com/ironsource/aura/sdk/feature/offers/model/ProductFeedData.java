/*
 * Top-level product feed from the server, parsed by fromJson into a string properties map and a
 * list of AppFeedData. fromJson logs the raw JSON and returns null when Gson returns null, as for
 * a JSON null.
 */
package com.ironsource.aura.sdk.feature.offers.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ProductFeedData that represents this JSON structure:<br>
 *
 * <pre>
 *     {
 *         "properties": {
 *             "country": "",
 *             "minAppsToDisplay": "1"
 *         },
 *         "feeds": [
 *         ...
 *         ]
 * }
 * </pre>
 *
 */
public class ProductFeedData implements OfferData {

    @SerializedName("properties")
    private Map<String, String> properties;

    @SerializedName("feeds")
    private List<AppFeedData> feeds;

    public static ProductFeedData fromJson(JsonElement productFeedDataJson) {
        ProductFeedData productFeedData = Utils.getSharedGson().fromJson(productFeedDataJson, ProductFeedData.class);
        if (productFeedData == null) {
            ALog.INSTANCE.e("Failed to parse ProductFeedData json from server:\n" + productFeedDataJson, ALog.Scope.DEV);
        }
        return productFeedData;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Replaces a missing list with an empty one stored in the field, so callers never get null and
     * later reads see the same list.
     */
    public List<AppFeedData> getFeeds() {
        if (feeds == null) {
            feeds = new ArrayList<>();
        }
        return feeds;
    }

    @Override
    public String toString() {
        // Reads feeds directly, so logging does not create the list; a missing list prints as 0.
        return "ProductFeedData{" +
                (feeds == null ? 0 : feeds.size()) + " app feeds" +
                ", mProperties=" + properties +
                '}';
    }
}
