/*
 * Holds one app feed from the server: an id, a flat string-to-string properties map and the feed's
 * apps, all filled by Gson. The named getters read fixed keys from the map and return null when
 * the map or the key is absent, so every value, numbers included, arrives as a string.
 */
package com.ironsource.aura.sdk.feature.offers.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * AppFeedData that represents this JSON structure:<br>
 *
 * <pre>
 *     {
 *         "id": "...",
 *         "properties": {
 *             "name": "...",
 *             "icon": "...",
 *             "color": "#FFFFFF",
 *             "description": "description",
 *             "maxAppsToDisplay": "4"
 *         },
 *         "apps": [
 *         ...
 *         ]
 *     }
 * </pre>
 *
 */
public class AppFeedData implements OfferData {

    @SerializedName("id")
    private String id;

    @SerializedName("properties")
    private Map<String, String> properties;

    /**
     * Elements are mapped directly by Gson; the token-derived fields of each AppData are filled
     * only by AppData.isAppDataValid.
     */
    @SerializedName("apps")
    private List<AppData> apps;

    public String getId() {
        return id;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public List<AppData> getApps() {
        return apps;
    }

    public String getName() {
        return properties == null ? null : properties.get("name");
    }

    public String getIcon() {
        return properties == null ? null : properties.get("icon");
    }

    public String getColor() {
        return properties == null ? null : properties.get("color");
    }

    public String getDescription() {
        return properties == null ? null : properties.get("description");
    }

    /**
     * Reads the key maxAppsToDisplay; the value is text such as "4" that callers must parse.
     */
    public String getMaxAppsPerFeed() {
        return properties == null ? null : properties.get("maxAppsToDisplay");
    }

    @Override
    public String toString() {
        return "AppFeedData{" +
                "name='" + getName() + '\'' +
                ", " + apps.size() + " apps" +
                '}';
    }
}
