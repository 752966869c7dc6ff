package com.ironsource.apeapi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of an App's "assets": an image (icon, banner, screenshot, cover image) or a ribbon, which
 * also carries a text, a frame color and an id.
 */
public class AppStoreInfo implements Serializable {
    @SerializedName("type")
    private String type;
    @SerializedName("url")
    private String url;
    @SerializedName("text")
    private String text;
    @SerializedName("color")
    private String color;
    @SerializedName("id")
    private String id;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The image of the entry, as the ribbon views name it.
     */
    public String getImageUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public String getId() {
        return id;
    }
}
