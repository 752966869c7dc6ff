package com.ironsource.apeapi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Parsed by Gson; apps and properties stay null when the JSON has no "apps" or "properties" key.
 */
public class Feed implements Serializable {
    @SerializedName("id")
    private String feedId;
    @SerializedName("properties")
    private Map<String, String> properties;
    @SerializedName("apps")
    private ArrayList<App> apps;

    /**
     * gets the value of the {@code Feed ID}
     *
     * @return The Feed ID of the feed
     */
    public String getFeedId() {
        return feedId;
    }

    /**
     * gets the value of the {@code Properties} map, which contains any additional
     * props that belong to and describe the feed
     *
     * @return the {@code Properties} map of the feed
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @return An array of {@link App} objects
     */
    public ArrayList<App> getApps() {
        return apps;
    }

    /**
     * Convenience access for the name property in {@code Properties}
     *
     * @return the name of the feed
     */
    public String getName() {
        // The convenience getters below need a non-null properties map and return null for a
        // missing key.
        return properties.get("name");
    }

    /**
     * Convenience access for the icon property in {@code Properties}
     *
     * @return the icon of the feed
     */
    public String getIcon() {
        return properties.get("icon");
    }

    /**
     * Convenience access for the color property in {@code Properties}
     *
     * @return the color of the feed
     */
    public String getColor() {
        return properties.get("color");
    }

    /**
     * Convenience access for the description property in {@code Properties}
     *
     * @return the description of the feed
     */
    public String getDescription() {
        return properties.get("description");
    }
}
