package com.ironsource.apeapi.model;

import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * A Representation of a feed's App
 */
public class App implements Serializable {
    @SerializedName("name")
    private String name;
    @SerializedName("rating")
    private float rating;
    @SerializedName("description")
    private String description;
    @SerializedName("category")
    private Category category;

    @SerializedName("properties")
    private Map<String, String> properties;
    @SerializedName("assets")
    private ArrayList<AppStoreInfo> assets;
    private AssetBundle assetBundle;

    private String primarySignature;
    private String secondarySignature;
    private String clickUrl;
    private String impressionUrl;
    private String deliveryUrl;

    @SerializedName("publisher")
    private String publisher;
    private long versionCode;
    private long size;
    @SerializedName("install_count")
    private String installCount;
    @SerializedName("pp")
    private String privacyPolicy;
    private String assetType;
    private String[] permissions;
    private String subtitle;
    //this is set from the server
    @SerializedName("preselect")
    private boolean preselect;
    //this is set from the client
    private boolean selected;
    // this is the token
    private ProductInfo productInfo;
    // token info:
    private String productId;
    private String source;
    // apeapi extra data
    private SparseMap<String> extras;

    /**
     * Token data is empty until the deserializer replaces it through setProductInfo.
     */
    public App() {
        productInfo = new ProductInfo();
    }

    /**
     * Fills the derived fields from the parsed data and the token.
     */
    public void init() {
        // Must run after Gson has filled the fields and the token has been set;
        // AppListDeserializer calls it once per accepted app. Each call starts selection again
        // from preselect and replaces extras with a fresh map, so extras put earlier are dropped.
        selected = preselect;
        extras = new SparseMap<>();
        // Without an assets array assetBundle stays null, and build() then exports no icon
        // or ribbon.
        if (assets != null) {
            assetBundle = new AssetBundle(assets);
        }
        if (productInfo != null) {
            productId = productInfo.getProductId();
            source = describeSource(productInfo.getSource());
            subtitle = productInfo.getSubtitle();
            ArrayList<Asset> tokenAssets = productInfo.getAssets();
            // Only the first token asset is read; with none, the signature, URL, permission,
            // version and size fields keep their defaults (null or 0).
            if (tokenAssets != null && !tokenAssets.isEmpty()) {
                Asset asset = tokenAssets.get(0);
                Asset.AssetProperties properties = asset.getProperties();
                assetType = asset.getType();
                if (properties != null) {
                    primarySignature = properties.getPrimarySignature();
                    secondarySignature = properties.getSecondarySignature();
                    clickUrl = properties.getClickUrl();
                    impressionUrl = properties.getImpressionUrl();
                    deliveryUrl = properties.getDeliveryUrl();
                    permissions = properties.getPermissions();
                    versionCode = properties.getVersionCode();
                    size = properties.getSize();
                }
            }
        }
    }

    /**
     * Get the details of an App.  To be used for exporting Apps out of lib.
     *
     * @return the AppDetails of this App.
     */
    public AppDetails build() {
        // The exported copy shares this App's properties map and extras object; it does not
        // duplicate them. Rating, description, impression URL and permissions are not exported.
        AppDetails details = new AppDetails(
                productId,
                name,
                size,
                preselect,
                source,
                assetBundle != null ? assetBundle.getIcon() : null,
                versionCode,
                deliveryUrl,
                clickUrl,
                subtitle,
                primarySignature,
                secondarySignature,
                assetType,
                properties,
                extras
        );
        AppStoreInfo ribbon = assetBundle != null ? assetBundle.getRibbon() : null;
        // The ribbon text is added only when a "ribbon" asset exists; otherwise the exported
        // ribbon stays null.
        if (ribbon != null) {
            details.withRibbon(ribbon.getText());
        }
        return details;
    }

    /**
     * Maps the token's source code to a label; any other code keeps its number, e.g. 7 becomes
     * "unknown (7)". Locale.US keeps the digits ASCII whatever the device locale.
     */
    private String describeSource(int val) {
        String result;
        switch (val) {
            case 3:
                result = "google play import";
                break;
            case 4:
                result = "curated";
                break;
            case 5:
                result = "mc";
                break;
            default:
                result = String.format(Locale.US, "unknown (%d)", val);
        }
        return result;
    }

    /**
     * gets the value of the {@code rating} param, which determines App rating
     *
     * @return the rating of the App
     */
    public float getRating() {
        return rating;
    }

    /**
     * gets the value of the {@code description} param, which determines App's description
     *
     * @return the description of the App
     */
    public String getDescription() {
        return description;
    }

    /**
     * gets the value of the {@code name} param, which determines App's name
     *
     * @return the name of the App
     */
    public String getName() {
        return name;
    }

    /**
     * sets the value of the {@code selected} param
     *
     * @param selected flag
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * sets the value of the {@code preselect} param
     *
     * @param preselect flag
     */
    public void setPreselect(boolean preselect) {
        this.preselect = preselect;
    }

    /**
     * gets the value of the {@code category} param, which determines App's category
     *
     * @return the category of the App
     */
    public Category getCategory() {
        return category;
    }

    /**
     * gets the value of the {@code publisher} param, which determines App's Publisher
     *
     * @return the Publisher of the App
     */
    public String getPublisher() {
        return publisher;
    }

    /**
     * gets the value of the {@code version code} param, which determines App version code
     *
     * @return the version code of the App
     */
    public long getVersionCode() {
        return versionCode;
    }

    /**
     * gets the value of the {@code install count} param, which determines App's install count
     * string
     *
     * @return the install count of the App
     */
    public String getInstallCount() {
        return installCount;
    }

    /**
     * gets the value of the {@code permissions} param, which determines App's permissions
     *
     * @return the permissions of the App
     */
    public String[] getPermissions() {
        return permissions;
    }

    /**
     * gets the value of the {@code subtitle} param, which determines App's subtitle
     *
     * @return the subtitle of the App
     */
    public String getSubtitle() {
        return subtitle;
    }

    public void setProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    /**
     * gets the value of the {@code impression url} param, which determines App's impression url
     *
     * @return the impression url of the App
     */
    public String getImpressionUrl() {
        return impressionUrl;
    }

    /**
     * gets the value of the {@code delivery url} param, which determines App's delivery url
     *
     * @return the delivery url of the App
     */
    public String getDeliveryUrl() {
        return deliveryUrl;
    }

    /**
     * gets the value of the {@code type} param, which determines App's type
     *
     * @return the type of the App
     */
    public String getAssetType() { return assetType; }

    /**
     * gets the value of the {@code selected} param, which determines if App was selected
     *
     * @return whether or not the App is selected
     */
    public boolean getSelected() {
        return selected;
    }

    /**
     * gets the value of the {@code preselect} param, which determines if App was preselected
     *
     * @return whether or not the App is preselected
     */
    public boolean getPreselect() {
        return preselect;
    }

    public String getProductId() {
        return productId;
    }

    public String getSource() {
        return source;
    }

    public AssetBundle getAssetBundle() {
        return assetBundle;
    }

    /**
     * gets the raw, un-parsed, properties map of this app. This may be handy for reading non-standard properties.
     *
     * @return the raw properties map of this App
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * gets the value of the {@code Privacy Policy} param, which determines App's Privacy Policy url
     *
     * @return the Privacy Policy url of the App
     */
    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    /**
     * return the extras object of this App, creating it if needed
     * @return the extras object of this App
     */
    public SparseArray<String> getExtras() {
        if (extras == null) {
            extras = new SparseMap<>();
        }
        return extras;
    }

    /**
     * puts the specified key/value pair into the {@code extras} object, which is associated with this appInfo.
     * It is safe to override an existing key's value.
     * @param key the key used in extras object
     * @param value the matching value
     */
    public void putExtra(int key, String value) {
        // Needs extras to exist, so call init() or getExtras() first. A second put with the same
        // key replaces the value.
        extras.put(key, value);
    }


    /**
     * The exported details of an App
     */
    public static class AppDetails implements Serializable {
        private String productId;
        private String name;
        private long size;
        private boolean preselect;
        private String source;
        private String icon;
        private long versionCode;
        private String deliveryUrl;
        private String clickUrl;
        private String subtitle;
        private String ribbon;
        private String primarySignature;
        private String secondarySignature;
        private String assetType;
        private Map<String, String> properties;
        private SparseMap<String> extras;

        /**
         * The ribbon is not a constructor argument; it is set afterwards through withRibbon.
         */
        public AppDetails(String productId, String name, long size, boolean preselect, String source, String icon, long versionCode, String deliveryUrl, String clickUrl, String subtitle, String primarySignature, String secondarySignature, String assetType, Map<String, String> properties, SparseMap<String> extras) {
            this.productId = productId;
            this.name = name;
            this.size = size;
            this.preselect = preselect;
            this.source = source;
            this.icon = icon;
            this.versionCode = versionCode;
            this.deliveryUrl = deliveryUrl;
            this.clickUrl = clickUrl;
            this.primarySignature = primarySignature;
            this.secondarySignature = secondarySignature;
            this.assetType = assetType;
            this.properties = properties;
            this.subtitle = subtitle;
            this.extras = extras;
        }

        /**
         * The text to present as the ribbon
         * @param ribbon The text to present as the ribbon
         * @return This AppDetails object
         */
        public AppDetails withRibbon(String ribbon) {
            this.ribbon = ribbon;
            return this;
        }

        public String getProductId() {
            return productId;
        }

        public String getName() {
            return name;
        }

        public boolean getPreselect() {
            return preselect;
        }

        public String getSource() {
            return source;
        }

        public String getIcon() {
            return icon;
        }

        public String getDeliveryUrl() {
            return deliveryUrl;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getPrimarySignature() {
            return primarySignature;
        }

        public String getSecondarySignature() {
            return secondarySignature;
        }

        public String getAssetType() {
            return assetType;
        }

        public Map<String, String> getProperties() {
            return properties;
        }

        public SparseMap<String> getExtras() {
            // Created on first access so callers never receive null.
            if (extras == null) {
                extras = new SparseMap<>();
            }
            return extras;
        }
    }
}
