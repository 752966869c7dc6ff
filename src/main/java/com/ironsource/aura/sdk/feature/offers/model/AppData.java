/*
 * Models one offered app parsed by Gson from server JSON and turns its Base64 token into install
 * details. fromJson only maps JSON; isAppDataValid then checks the name, icon and token. On
 * success it copies package, catalog, install type, permissions, version code and size from the
 * token's first delivery method, and re-encodes the token with the title, icon URL and preselect
 * flag added. A failed check leaves those fields untouched and stores a comma-joined reason in
 * invalidReason. The selected flag starts as the preselect value during validation and can be
 * changed afterwards through setSelected.
 */
package com.ironsource.aura.sdk.feature.offers.model;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.ironsource.aura.sdk.feature.delivery.model.DeliveryMethodData;
import com.ironsource.aura.sdk.feature.delivery.model.Token;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.utils.Utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AppData implements OfferData {

    public static final String INSTALL_TYPE_DIRECT_APK = "apk";
    public static final String INSTALL_TYPE_GOOGLE_PLAY_URL = "play";

    @SerializedName("rating")
    private float rating;
    @SerializedName("description")
    private String description;
    @SerializedName("name")
    private String name;
    @SerializedName("assets")
    private List<Asset> assets;
    @SerializedName("category")
    private Category category;
    @SerializedName("publisher")
    private String publisher;
    @SerializedName("publisher_url")
    private String publisherUrl;
    @SerializedName("summary")
    private String summary;
    @SerializedName("version")
    private String versionName;
    @SerializedName("install_count")
    private String installCount;
    @SerializedName("preselect")
    private boolean preselected;
    @SerializedName("token")
    private String token;
    @SerializedName("package_name")
    private String packageName;

    /**
     * Set only when isAppDataValid fails, holding its reasons joined by ", " with the trailing
     * separator removed; stays null for valid data.
     */
    private String invalidReason;

    /**
     * These five fields are written by fillFromToken from the token's first delivery method after
     * a successful validation.
     */
    private long versionCode;
    private String catalog;
    private String[] permissions;
    private long size;
    private String installType;

    /**
     * UI selection state; isAppDataValid resets it to preselected each time it runs, so
     * setSelected must be called after validation to stick.
     */
    private boolean selected;

    /**
     * Gson returns null for a JSON null; that case is logged with the raw JSON and null is
     * returned, so callers must check. No validation happens here.
     */
    public static AppData fromJson(JsonElement json) {
        AppData appData = Utils.getSharedGson().fromJson(json, AppData.class);
        if (appData == null) {
            ALog.INSTANCE.e("Failed to parse AppData json from server:\n" + json, ALog.Scope.DEV);
        }
        return appData;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public float getRating() {
        return rating;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public Category getCategory() {
        return category;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getPublisherUrl() {
        return publisherUrl;
    }

    public String getSummary() {
        return summary;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getInstallCount() {
        return installCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isPreselected() {
        return preselected;
    }

    /**
     * Builds a new list, in the original order, of the assets whose type equals assetType; an
     * empty list means none match. Requires assets to be non-null, which isAppDataValid checks
     * before calling it.
     */
    public List<Asset> getAssetsByType(final Asset.Type assetType) {
        List<Asset> assets = new ArrayList<>();
        for (Asset asset : this.assets) {
            if (asset.getType() == assetType) {
                assets.add(asset);
            }
        }
        return assets;
    }

    public String getToken() {
        return token;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCatalog() {
        return catalog;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public long getSize() {
        return size;
    }

    public String getInstallType() {
        return installType;
    }

    public String getInvalidReason() {
        return invalidReason;
    }

    @Override
    public String toString() {
        return "AppData{" +
                "name='" + name + '\'' +
                ", size=" + size +
                '}';
    }

    public class Category implements Serializable {
        @SerializedName("name")
        private String name;

        @SerializedName("id")
        private long id;

        public String getName() {
            return name;
        }

        public long getId() {
            return id;
        }
    }

    /**
     * Precondition: the token has at least one delivery method, and only the first is treated as
     * active. When its properties are missing, permissions, version code and size keep their
     * previous values and an error is logged.
     */
    private static void fillFromToken(AppData appData, Token decodedToken) {
        appData.packageName = decodedToken.getPackageName();
        appData.catalog = decodedToken.getCatalogName();
        DeliveryMethodData activeDeliveryMethodData = decodedToken.getDeliveryMethodDatas().get(0);
        appData.installType = activeDeliveryMethodData.getType().asString();
        DeliveryMethodData.Properties props = activeDeliveryMethodData.getProperties();
        if (props != null) {
            appData.permissions = props.getPermissions();
            appData.versionCode = props.getVersionCode();
            appData.size = props.getSize();
        } else {
            ALog.INSTANCE.e("No properties found in delivery method:"
                    + decodedToken.getDeliveryMethodDatas().get(0));
        }
    }

    /**
     * Writes the offer's preselect flag, name and first icon URL into the decoded token,
     * serializes it with the shared Gson and Base64-encodes it back into token, so getToken
     * afterwards returns the enriched token. Requires at least one icon asset, which validation
     * guarantees.
     */
    private static void buildToken(AppData appData, Token decodedToken) {
        decodedToken.setPreselected(appData.preselected);
        decodedToken.setAppTitle(appData.getName());
        decodedToken.setIconUrl(appData.getAssetsByType(Asset.Type.ICON).get(0).getUrl());
        appData.token = new String(Base64.encode(Utils.getSharedGson().toJson(decodedToken).getBytes(), Base64.DEFAULT));
    }

    /**
     * Validates the AppData by decoding its Base64 token; if valid, fills the fields taken from the token
     * @param appData - AppData object that required validation
     * @return - will return true if all fields are valid
     */
    public static boolean isAppDataValid(AppData appData) {
        // Every check runs even after a failure, so invalidReason lists all problems at once.
        boolean isValid = true;
        StringBuilder invalidFields = new StringBuilder();
        // Done before any check, so selected mirrors preselected even when the data turns out
        // invalid.
        appData.selected = appData.preselected;

        // The icon check sits in the else branch because getAssetsByType would iterate a null
        // list.
        if (appData.getAssets() == null) {
            invalidFields.append("appData.getAssets() == null, ");
            isValid = false;
        } else if (appData.getAssetsByType(Asset.Type.ICON).isEmpty()) {
            invalidFields.append("no icon, ");
            isValid = false;
        }
        if (TextUtils.isEmpty(appData.getName())) {
            invalidFields.append("no name, ");
            isValid = false;
        }

        Token decodedToken = decodeToken(appData.token);
        if (decodedToken == null) {
            invalidFields.append("invalid token, ");
            isValid = false;
        } else {
            if (TextUtils.isEmpty(decodedToken.getPackageName())) {
                invalidFields.append("no package, ");
                isValid = false;
            }
            if (TextUtils.isEmpty(decodedToken.getCatalogName())) {
                invalidFields.append("no catalog, ");
                isValid = false;
            }
            // Only the first delivery method is examined, matching what fillFromToken later reads.
            if (decodedToken.getDeliveryMethodDatas() != null && !decodedToken.getDeliveryMethodDatas().isEmpty()) {
                DeliveryMethodData deliveryMethodData = decodedToken.getDeliveryMethodDatas().get(0);
                if (deliveryMethodData.getType() == null) {
                    invalidFields.append("no install type, ");
                    isValid = false;
                } else {
                    if (deliveryMethodData.getProperties() == null
                            || TextUtils.isEmpty(deliveryMethodData.getProperties().getDeliveryUrl())) {
                        invalidFields.append("no delivery URL, ");
                        isValid = false;
                    }
                }
            } else {
                invalidFields.append("no delivery methods, ");
                isValid = false;
            }
        }

        // Each reason ends with ", ", so the last separator is cut off. Example: a missing name
        // and an undecodable token build "no name, invalid token, ", trimmed to "no name, invalid
        // token".
        if (!isValid) {
            invalidFields.delete(invalidFields.lastIndexOf(", "), invalidFields.length());
            appData.invalidReason = invalidFields.toString();
            // The package name is added to the log line only when a decoded token supplies one.
            if (decodedToken == null || TextUtils.isEmpty(decodedToken.getPackageName())) {
                ALog.INSTANCE.e("Invalid AppData: " + invalidFields.toString());
            } else {
                ALog.INSTANCE.e("Invalid AppData for " + decodedToken.getPackageName()
                                + ": " + invalidFields.toString());
            }
        } else {
            // Order matters: fillFromToken reads the decoded original, then buildToken overwrites
            // token with the re-encoded one.
            fillFromToken(appData, decodedToken);
            buildToken(appData, decodedToken);
        }
        return isValid;
    }

    /**
     * Convert the Base64 string into a {@link Token} object
     * @param tokenBase64 - AppData's token field - base64 string
     * @return - the {@link Token} object, if invalid - null returns
     */
    public static Token decodeToken(String tokenBase64) {
        // Returns null for a null input, for text that Base64.decode rejects with
        // IllegalArgumentException, or for malformed JSON; the stack trace is printed instead of
        // propagated. A decoded token may still lack fields, which isAppDataValid checks.
        Token decodedToken = null;
        if (tokenBase64 == null) {
            return null;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonElement mJson =  parser.parse(new String(Base64.decode(tokenBase64, Base64.DEFAULT), "UTF-8"));
            decodedToken =  Utils.getSharedGson().fromJson(mJson, Token.class);
        } catch (UnsupportedEncodingException | JsonSyntaxException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return decodedToken;
    }
}
