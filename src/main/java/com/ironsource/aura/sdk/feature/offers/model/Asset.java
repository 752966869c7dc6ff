/*
 * Describes one image of an offered app, with its type, format and URL mapped by Gson;
 * AppData.getAssetsByType filters on the type.
 */
package com.ironsource.aura.sdk.feature.offers.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Asset that represents this JSON structure:<br>
 *
 * <pre>
 *     {
 *         "type": "banner",
 *         "format": "PNG",
 *         "url": "..."
 *     }
 * </pre>
 *
 */
public class Asset implements Serializable {

    @SerializedName("type")
    private Type type;
    @SerializedName("format")
    private String format;
    @SerializedName("url")
    private String url;

    public Type getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The annotations map the lowercase JSON values, e.g. "coverImg" to COVER; Gson leaves type
     * null for any other string, so such an asset matches no type.
     */
    public enum Type {
        @SerializedName("icon")
        ICON,
        @SerializedName("screenshot")
        SCREENSHOT,
        @SerializedName("banner")
        BANNER,
        @SerializedName("coverImg")
        COVER
    }
}
