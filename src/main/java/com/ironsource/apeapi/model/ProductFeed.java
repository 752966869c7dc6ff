/*
 * Gson model of a product-feed response: a list of Feed objects plus a string property map.
 * getProperty returns the property for a key, or the caller's default, logging at debug level
 * whenever it falls back.
 */
package com.ironsource.apeapi.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ironsource.apeapi.internal.log.APELogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductFeed implements Serializable {

    @SerializedName("feeds")
    private List<Feed> feeds;

    @SerializedName("properties")
    private Map<String, String> properties;

    /**
     * gets the value given to "properties", which contains general information about the product feed
     *
     * @return A map of the properties
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @return An array of {@link Feed} objects
     */
    public List<Feed> getFeeds() {
        // A response without feeds gets an empty list that is stored in the field, so later calls
        // return that same list instance.
        if (feeds == null) {
            feeds = new ArrayList<>();
        }

        return feeds;
    }

    public String getProperty(String key, String defaultValue) {
        Map<String, String> props = getProperties();

        if (props == null) {
            APELogManager.debug("product feed properties is null. returning default value.", APELogManager.ELogScope.LIB_DEVELOPER);
            return defaultValue;
        }

        String value = props.get(key);
        // An empty string counts as missing, so a key mapped to an empty value also returns
        // defaultValue.
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        APELogManager.debug("did not found product feed property " + key + ". using instead the default value", APELogManager.ELogScope.LIB_DEVELOPER);
        return defaultValue;
    }
}
