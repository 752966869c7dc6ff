/*
 * Gson data holders for one asset carried inside a decoded token. Each asset has a type string and
 * a nested properties object holding the signatures, the impression, click and delivery URLs, the
 * permissions, the version code and the size. App.init reads the type and these properties from
 * the first asset of the token's list only.
 */
package com.ironsource.apeapi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Asset implements Serializable {
    @SerializedName("properties")
    private AssetProperties properties;
    @SerializedName("type")
    private String type;

    public AssetProperties getProperties() {
        return properties;
    }

    public String getType() {
        return type;

    }

    /**
     * This is an inner class, not a static nested one, so each instance belongs to an enclosing
     * Asset.
     */
    public class AssetProperties implements Serializable {
        @SerializedName("primary_signature")
        private String primarySignature;
        @SerializedName("secondary_signature")
        private String secondarySignature;
        @SerializedName("impression_url")
        private String impressionUrl;
        @SerializedName("click_url")
        private String clickUrl;
        @SerializedName("delivery_url")
        private String deliveryUrl;
        @SerializedName("permissions")
        private String[] permissions;
        /**
         * The version code and size are primitive longs, so a key missing from the JSON leaves
         * them at 0 rather than null.
         */
        @SerializedName("version_code")
        private long versionCode;
        @SerializedName("size")
        private long size;

        public String getPrimarySignature() {
            return primarySignature;
        }

        public String getSecondarySignature() {
            return secondarySignature;
        }

        public String getImpressionUrl() {
            return impressionUrl;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public String getDeliveryUrl() {
            return deliveryUrl;
        }

        public String[] getPermissions() {
            return permissions;
        }

        public long getVersionCode() {
            return versionCode;
        }

        public long getSize() {
            return size;
        }
    }
}
