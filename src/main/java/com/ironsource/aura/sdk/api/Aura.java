/*
 * Bootstraps the SDK. The constructor reads an encrypted token from the application's manifest
 * meta-data, decrypts and validates it, and stores the APK keys. It then starts analytics, sets up
 * the ActiveAndroid database and creates the Settings, Offers and Delivery features. Startup
 * continues asynchronously: once the ClientDescriptor finishes building, settings are loaded, and
 * on success extra params from settings may override customer and environment before customer data
 * is reported. Instances are made only through newInstance, which registers each in a static
 * SparseArray keyed by its hash code; network and logging switches go to process-wide singletons.
 */
package com.ironsource.aura.sdk.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.feature.cd.ClientDescriptor;
import com.ironsource.aura.sdk.feature.cd.OnCreateDescriptorListener;
import com.ironsource.aura.sdk.feature.delivery.Delivery;
import com.ironsource.aura.sdk.feature.delivery.DeliveryApi;
import com.ironsource.aura.sdk.feature.delivery.TrackPackagesBroadcastReceiver;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.PlayDownloadDBItem;
import com.ironsource.aura.sdk.feature.offers.Offers;
import com.ironsource.aura.sdk.feature.offers.OffersApi;
import com.ironsource.aura.sdk.feature.settings.OnLoadSettingsListener;
import com.ironsource.aura.sdk.feature.settings.Settings;
import com.ironsource.aura.sdk.feature.settings.SettingsApi;
import com.ironsource.aura.sdk.feature.settings.model.StringSetting;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.log.IAuraLogger;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;
import com.ironsource.aura.sdk.utils.SdkTokenData;
import com.ironsource.aura.sdk.utils.SharedPreferencesProxy;
import com.ironsource.aura.sdk.utils.Utils;

import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Aura {
    public static final String PRODUCT = "sdk";
    public static final String PRODUCT_VERSION_NAME = "0.9.9";
    public static final int PRODUCT_VERSION_CODE = 9900;

    /**
     * Product name and version reported to analytics by initAnalytics; the name is also set as the
     * internal product key on the parsed token. They start as the public constants above.
     */
    private static String internalProductName = PRODUCT;
    private static String internalProductVersionName = PRODUCT_VERSION_NAME;
    private static int internalProductVersionCode = PRODUCT_VERSION_CODE;

    /**
     * Registry of created instances keyed by getInstanceId; put replaces any earlier entry that
     * has the same key.
     */
    private static SparseArray<Aura> instances = new SparseArray<>();

    /**
     * Passed to ActiveAndroid.initialize during database setup, so it must be set before
     * newInstance to affect that instance.
     */
    public static boolean DEBUG;

    private int instanceId;
    private Context context;
    private SharedPreferencesProxy preferences;

    /**
     * Copied from the token. Customer and environment may later be replaced by settings, and
     * customer falls back to brand if it is still null after settings load.
     */
    private String apeApiToken;
    private String apeApiEndpoint;
    private String brand;
    private String customer;
    private String environment;

    private Settings settings;
    private Offers offers;
    private Delivery delivery;
    private ClientDescriptor clientDescriptor;

    private ConnectionProvider connectionProvider;

    private static void setInternalProductDetails(String name, String versionName, int versionCode) {
        internalProductName = name;
        internalProductVersionName = versionName;
        internalProductVersionCode = versionCode;
    }

    public static synchronized Aura newInstance(AuraConfiguration config) {
        Aura aura = new Aura(config);
        instances.put(aura.getInstanceId(), aura);
        return aura;
    }

    /**
     * Order matters: the connection provider reaches the shared VolleyRequestManager before any
     * feature exists, the token is loaded first because every later step uses its values, and
     * analytics is initialized before the active and new user events are sent. Any token problem
     * throws InvalidTokenException, so no instance is registered.
     */
    private Aura(AuraConfiguration config) {
        // Creating an application context in order to prevent leaks
        this.context = config.getContext().getApplicationContext();
        this.instanceId = hashCode();
        this.preferences = new SharedPreferencesProxy(context, "AuraSdkSharedPref");
        this.connectionProvider = config.getConnectionProvider();
        VolleyRequestManager.INSTANCE.setConnectionProvider(connectionProvider);
        SdkTokenData sdkToken = loadSdkToken();
        this.apeApiToken = sdkToken.getApeApiToken();
        this.apeApiEndpoint = sdkToken.getApeApiEndpoint();
        this.brand = sdkToken.getBrand();
        this.customer = sdkToken.getCustomer();
        this.environment = sdkToken.getEnvironment();
        storeKeys(sdkToken.getApkPublicKeyPrimary(), sdkToken.getApkPublicKeyBackup());

        initAnalytics(sdkToken);
        // reporting active
        AnalyticsReportManager.getInstance().reportEventUser("active", null);
        // reporting first time as new user, or at least first time as an initialized SDK
        if(!preferences.contains("com.ironsource.aura.PREF_IS_NEW_USER_REPORTED")) {
            AnalyticsReportManager.getInstance().reportEventUser("new user", null);
            // The flag is written after the event is sent, so new user is reported once for as
            // long as this preference file is kept.
            preferences.putBoolean("com.ironsource.aura.PREF_IS_NEW_USER_REPORTED", true);
        }

        initDatabase();
        initFeatures(config);
        // Enabled last, after the database and features are set up.
        Utils.enableComponent(context, TrackPackagesBroadcastReceiver.class);
    }

    /**
     * Uses a separate Keys preference file and overwrites both entries on every construction with
     * the current token's values.
     */
    private void storeKeys(String primary, String backup) {
        final SharedPreferencesProxy pref = new SharedPreferencesProxy(this.context, "Keys");
        pref.putString("PrimaryKey", primary);
        pref.putString("BackupKey", backup);
    }

    private void initDatabase() {
        Configuration configuration = new Configuration.Builder(context)
                .setDatabaseName("aura_sdk.db")
                .setDatabaseVersion(4)
                .addModelClass(ApkDeliveryDBItem.class)
                .addModelClass(PlayDownloadDBItem.class)
                .create();
        ActiveAndroid.initialize(configuration, DEBUG);
    }

    /**
     * Every failure, including the missing meta-data RuntimeExceptions and the validation errors
     * below, reaches the final catch, is logged, and is rethrown as InvalidTokenException with the
     * original as cause.
     */
    private SdkTokenData loadSdkToken() throws InvalidTokenException {
        final long start = System.nanoTime();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                throw new RuntimeException("Please add the aura_sdk_token to <application> <meta-data> in the manifest");
            }
            String base64 = applicationInfo.metaData.getString("aura_sdk_token");
            if (base64 == null) {
                throw new RuntimeException("Please add the aura_sdk_token to <application> <meta-data> in the manifest");
            }

            // decryptToken returns null on failure; Gson yields null for a null string, so the
            // call on sdkTokenData below throws and ends in the catch.
            base64 = decryptToken(base64);

            Gson gson = Utils.getSharedGson();
            SdkTokenData sdkTokenData = gson.fromJson(base64, SdkTokenData.class);
            sdkTokenData.setInternalProductKey(internalProductName);
            // Timed from the start of the method, before the endpoint and reporting-token checks
            // run.
            ALog.INSTANCE.logPerformance("Validated SDK token", start);
            // matches() requires the whole endpoint string to fit Android's WEB_URL pattern, not
            // merely contain a URL.
            if (!Patterns.WEB_URL.matcher(sdkTokenData.getApeApiEndpoint()).matches()) {
                ALog.INSTANCE.e("Invalid server url provided: " + sdkTokenData.getApeApiEndpoint());
                throw new IllegalArgumentException("Invalid server url provided: " + sdkTokenData.getApeApiEndpoint());
            }

            if (sdkTokenData.getBiToken() == null || sdkTokenData.getBiToken().isEmpty()) {
                ALog.INSTANCE.e("Reporting token not provided");
                throw new IllegalArgumentException("Reporting token not provided");
            }
            return sdkTokenData;
        } catch (Exception e) {
            ALog.INSTANCE.e("Invalid token: " + e.toString());
            throw new InvalidTokenException("Invalid token: ", e);
        }
    }

    /**
     * The analytics endpoints are overridden only when both are non-empty and both pass
     * Utils.isValidUrl. If either is empty nothing is logged; if both are present but one is
     * invalid, the defaults stay and an error is logged.
     */
    private void initAnalytics(SdkTokenData sdkToken) {
        AnalyticsReportManager.getInstance().init(context, sdkToken.getBiToken());
        AnalyticsReportManager.getInstance().reportProductDetails(internalProductName, internalProductVersionName, internalProductVersionCode);
        if(!TextUtils.isEmpty(sdkToken.getBiEndpoint()) && !TextUtils.isEmpty(sdkToken.getBiEndpointBulk())) {
            if(Utils.isValidUrl(sdkToken.getBiEndpoint()) && Utils.isValidUrl(sdkToken.getBiEndpointBulk())) {
                ALog.INSTANCE.d("Overriding analytics endpoint with: " + sdkToken.getBiEndpoint());
                AnalyticsReportManager.getInstance().overrideEndPoint(sdkToken.getBiEndpoint(), sdkToken.getBiEndpointBulk());
            } else {
                ALog.INSTANCE.e("Invalid analytics endpoints provided: " + sdkToken.getBiEndpoint() + ", " + sdkToken.getBiEndpointBulk());
            }
        }
    }

    /**
     * Settings, Offers and Delivery are assigned synchronously, so they are set once the
     * constructor returns; descriptor building and settings loading continue through callbacks.
     * All features share one ClientDescriptor.
     */
    private void initFeatures(AuraConfiguration config) {
        clientDescriptor = new ClientDescriptor(context, brand, customer, environment);

        settings = new Settings(context, apeApiToken, apeApiEndpoint, clientDescriptor,
                config.getSettingsTtl(),
                config.getSettingsSoftTtl());

        offers = new Offers(context, apeApiToken, apeApiEndpoint, clientDescriptor);

        delivery = new Delivery(context);

        ALog.INSTANCE.d("Initializing client descriptor...");
        clientDescriptor.build(new OnCreateDescriptorListener() {
            @Override
            public void onClientDescriptorReady() {
                ALog.INSTANCE.d("Successfully created client descriptor");
                loadSettings();
            }
        });
    }

    /**
     * Called only from the descriptor-ready callback, so settings load after the descriptor is
     * built.
     */
    private void loadSettings() {
        ALog.INSTANCE.d("Loading settings...");
        settings.load(new OnLoadSettingsListener() {

            @Override
            public void onSettingsLoaded() {
                ALog.INSTANCE.d("Settings loaded successfully");
                // Customer data is reported only on success; on failure nothing is reported and
                // customer stays as the token gave it, even if null.
                applyExtraCDParams();
                // reporting customer data after the customer may have been overridden
                AnalyticsReportManager.getInstance().reportCustomerData(brand, customer, environment);
            }

            @Override
            public void onSettingsLoadFailed(Exception e) {
                ALog.INSTANCE.e("Failed to load settings: " + e.toString(), ALog.Scope.DEV);
            }

            // Keys ac and ae replace customer and environment, then every entry, those two
            // included, is forwarded through putMetaData. The ClientDescriptor keeps the strings
            // it was constructed with, so the overrides reach it only as params. For example
            // {"ac":"x","k":"v"} sets customer to x and adds params ac=x and k=v.
            private void applyExtraCDParams() {
                JsonObject supportedParams = settings.getExtraCDParams(new StringSetting("extraCDParams", null));
                if (supportedParams != null) {
                    if (supportedParams.has("ac")) {
                        customer = supportedParams.get("ac").getAsString();
                        ALog.INSTANCE.d("Got settings value for customer: " + customer);
                    }
                    if (supportedParams.has("ae")) {
                        environment = supportedParams.get("ae").getAsString();
                        ALog.INSTANCE.d("Got settings value for environment: " + environment);
                    }
                    for (Map.Entry<String, JsonElement> entry : supportedParams.entrySet()) {
                        putMetaData(entry.getKey(), entry.getValue().getAsString());
                    }
                }
                // Covers a token without a customer when settings give no ac override.
                if (customer == null) {
                    customer = brand;
                }
            }
        });
    }

    /**
     * Get the instance ID.
     */
    public int getInstanceId() {
        return instanceId;
    }

    /**
     * Get the current user id from the analytics.
     */
    public String getAnalyticsUserId() {
        return AnalyticsReportManager.getInstance().getInternalUserId();
    }

    /**
     * Get the Settings Api.
     */
    public SettingsApi getSettingsApi() {
        // Throws IllegalStateException while the field is unset; once the constructor has
        // returned, all three feature getters find their fields set.
        if (settings == null) {
            throw new IllegalStateException("Settings feature is not initialized!");
        } else {
            return settings;
        }
    }

    /**
     * Get the Offers Api.
     */
    public OffersApi getOffersApi() {
        if (offers == null) {
            throw new IllegalStateException("Offers feature is not initialized!");
        } else {
            return offers;
        }
    }

    /**
     * Get the Delivery Api.
     *
     * @return the delivery Api.
     */
    public DeliveryApi getDeliveryApi() {
        if (delivery == null) {
            throw new IllegalStateException("Delivery feature is not initialized!");
        } else {
            return delivery;
        }
    }

    /**
     * Goes to the shared VolleyRequestManager, so the roaming and mobile-data switches below apply
     * to requests from every instance, not just this one.
     */
    public void setAllowedOverRoaming(boolean isAllowedOverRoaming) {
        VolleyRequestManager.INSTANCE.setAllowedOverRoaming(isAllowedOverRoaming);
    }

    public void setAllowedOverMobileData(boolean isAllowedOverMobileData) {
        VolleyRequestManager.INSTANCE.setAllowedOverMobileData(isAllowedOverMobileData);
    }

    /**
     * Set to true to enable logging
     */
    public void setLogEnabled(boolean logEnabled) {
        // ALog is a shared singleton, so this switches logging, and setLogger the logger, for
        // every instance.
        ALog.INSTANCE.setEnabled(logEnabled);
    }

    /**
     * Sets a custom {@link IAuraLogger} to use for the SDK.
     *
     * @param auraLogger instance of {@link IAuraLogger}
     */
    @SuppressWarnings("unused")
    public void setLogger(IAuraLogger auraLogger) {
        ALog.INSTANCE.setLogger(auraLogger);
    }

    /**
     * Adds to the same descriptor params that the settings' extra params are written into.
     */
    public void putMetaData(String key, String value) {
        clientDescriptor.putCDParam(key, value);
    }

    public void putMetaData(Map<String, String> values) {
        clientDescriptor.putCDParams(values);
    }

    /**
     * Builds the DES key by XOR-ing the two decoded arrays and keeping the first 8 bytes, the DES
     * key length. The token is Base64 text; after ECB decryption the zero-byte padding is stripped
     * and the bytes are read as UTF-8 JSON. The BC provider is requested by name. Any exception is
     * logged and null is returned.
     */
    private static String decryptToken(String encrypted) {
        String decrypted = null;
        try {
            byte[] bytesV3 = Base64.decode("xWvxV5jpw5f65Q==", Base64.DEFAULT);
            byte[] bytesV4 = Base64.decode("iQ68ONa+osOftw==", Base64.DEFAULT);
            byte[] key = xorBytes(bytesV3, bytesV4);
            byte[] keyTruncated = Arrays.copyOfRange(key, 0, 8);
            SecretKeySpec sks = new SecretKeySpec(keyTruncated, 0, keyTruncated.length, "DES");
            Cipher des = Cipher.getInstance("DES/ECB/ZeroBytePadding", "BC");
            des.init(Cipher.DECRYPT_MODE, sks);

            byte[] encodedBytes = Base64.decode(encrypted.getBytes(), Base64.DEFAULT);
            byte[] decryptedBytes = des.doFinal(encodedBytes);
            decrypted = new String(decryptedBytes, "UTF8");
        } catch (Exception e) {
            ALog.INSTANCE.e("Failed to parse token: " + e.toString());
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * Result length follows bytes1; bytes2 must be at least as long, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] xorBytes(byte[] bytes1, byte[] bytes2) {
        byte[] res = new byte[bytes1.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) (bytes1[i] ^ bytes2[i]);
        }
        return res;
    }
}
