/*
 * Persists the SDK's state in one named preference store: server settings, identifiers, flags,
 * counters, timestamps and per-campaign state. getInstance lazily creates a single instance that
 * wraps a PreferenceStore. Each value is read and written under its own fixed key and falls back
 * to a default when absent. Server settings are parsed from JSON once and kept in memory until
 * saveSettings or clearSettings drops the cached copy. Campaign states are kept together as one
 * JSON object keyed by campaign ID, so saving one campaign rewrites the whole object.
 */
package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class EngagePreferences {
    private static EngagePreferences mInstance;

    /**
     * Name of the preference file. The keys below must stay unchanged, because a renamed key reads
     * back as its default and values stored under the old key are lost.
     */
    private static final String PREFERENCES_NAME = "com.ironsource.aura.engage.preferences_cache";
    private static final String PREFS_KEY_SETTINGS = "shared_preferences_key_settings";
    private static final String PREFS_KEY_SETTINGS_LAST_UPDATED_AT = "shared_preferences_key_settings_last_updated_at";
    private static final String PREFS_KEY_DEVICE_ID = "shared_preferences_key_device_id";
    private static final String PREFS_KEY_DATABASE = "shared_preferences_key_database";
    private static final String PREFS_KEY_APP_PACKAGE_ID = "shared_preferences_key_app_package_id";
    private static final String PREFS_KEY_API_KEY = "shared_preferences_key_api_key";
    private static final String PREFS_KEY_LATE = "shared_preferences_key_late";
    private static final String PREFS_KEY_ADVERTISING_ID = "shared_preferences_key_advertising_id";
    private static final String PREFS_KEY_APP_VERSION_CODE = "shared_preferences_key_app_version_code";
    private static final String PREFS_KEY_GCM_TOKEN = "shared_preferences_key_gcm_token";
    private static final String PREFS_KEY_CAMPAIGNS = "shared_preferences_key_campaigns";
    private static final String PREFS_KEY_LAST_NOTIFICATION_DISPLAYED_AT = "shared_preferences_key_last_notification_displayed_at";
    private static final String PREFS_KEY_LAST_NOTIFICATION_CAMPAIGN_ID = "shared_preferences_key_last_notification_campaign_id";
    private static final String PREFS_KEY_ACTIVATED = "shared_preferences_key_activated";
    private static final String PREFS_KEY_SERVER_TIME_DELTA = "shared_preferences_key_server_time_delta";
    private static final String PREFS_KEY_CUSTOMER_USER_ID = "shared_preferences_key_customer_user_id";
    private static final String PREFS_KEY_CUSTOMER_DEVICE_ID = "shared_preferences_key_customer_device_id";
    private static final String PREFS_KEY_APP_USAGE_LAST_REPORTED_AT = "shared_preferences_key_app_usage_last_reported_at";
    private static final String PREFS_KEY_LOW_BATTERY_LAST_REPORTED_AT = "shared_preferences_key_low_battery_last_reported_at";
    private static final String PREFS_KEY_MODEL_PROFILE_HASH = "shared_preferences_key_model_profile_hash";
    private static final String PREFS_KEY_APP_USAGE_ALLOWED = "shared_preferences_key_app_usage_allowed";
    private static final String PREFS_KEY_INTERNAL_STORAGE_AVAILABLE = "shared_preferences_key_internal_storage_available";
    private static final String PREFS_KEY_EXTERNAL_STORAGE_AVAILABLE = "shared_preferences_key_external_storage_available";

    /**
     * Parsed copy of the stored settings JSON; null means the next read goes back to the store.
     */
    private ServerSettings cachedSettings = null;
    private PreferenceStore store;

    /**
     * Synchronized so that concurrent first calls create only one instance; the context passed by
     * any later call is ignored.
     */
    static synchronized EngagePreferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EngagePreferences(context);
        }
        return mInstance;
    }

    private EngagePreferences(Context context) {
        this.store = new PreferenceStore(context, PREFERENCES_NAME);
    }

    // region Settings

    void saveSettings(String settings) {
        // An empty string is ignored, keeping the previous settings and cache. The cache is
        // cleared before the write so the next getSettings parses the new JSON.
        if (!settings.isEmpty()) {
            cachedSettings = null;
            store.putString(PREFS_KEY_SETTINGS, settings);
        }
    }

    /**
     * Returns the cached object when present; otherwise it parses the stored JSON with Gson and
     * caches the result. When nothing is stored the result is null and the cache stays null, so
     * each later call reads the store again.
     */
    ServerSettings getSettings() {
        ServerSettings settings = null;

        if (cachedSettings != null) {
            settings = cachedSettings;
        } else {
            String json = store.getString(PREFS_KEY_SETTINGS, null);
            cachedSettings = json != null ? Utils.getGson().fromJson(json, ServerSettings.class) : null;
            settings = cachedSettings;
        }

        return settings;
    }

    void clearSettings() {
        cachedSettings = null;
        store.remove(PREFS_KEY_SETTINGS);
    }

    /**
     * 0 when settings have never been stamped.
     */
    long getSettingsLastUpdatedAt() {
        return store.getLong(PREFS_KEY_SETTINGS_LAST_UPDATED_AT, 0);
    }

    void setSettingsLastUpdatedAt(long lastUpdatedAt) {
        store.putLong(PREFS_KEY_SETTINGS_LAST_UPDATED_AT, lastUpdatedAt);
    }

    // endregion

    // region Device Id

    void setDeviceId(String deviceId) {
        store.putString(PREFS_KEY_DEVICE_ID, deviceId);
    }

    String getDeviceId() {
        return store.getString(PREFS_KEY_DEVICE_ID);
    }

    void clearDeviceId(){
        store.remove(PREFS_KEY_DEVICE_ID);
    }

    // endregion

    // region Database

    void setDatabase(String json) {
        store.putString(PREFS_KEY_DATABASE, json);
    }

    /**
     * When no schema was saved, DatabaseSchema.fromJson receives the empty-string default.
     */
    DatabaseSchema getDatabase() {
        return DatabaseSchema.fromJson(store.getString(PREFS_KEY_DATABASE, ""));
    }

    // endregion

    // region App Package Id

    void setAppPackageId(String appPackageId) {
        store.putString(PREFS_KEY_APP_PACKAGE_ID, appPackageId);
    }

    String getAppPackageId() {
        return store.getString(PREFS_KEY_APP_PACKAGE_ID, "");
    }

    // endregion

    // region Api Key

    void setApiKey(String apiKey) {
        store.putString(PREFS_KEY_API_KEY, apiKey);
    }

    String getApiKey() {
        return store.getString(PREFS_KEY_API_KEY);
    }

    // endregion Api Key

    // region Advert Id

    void setAdvertisingId(String advertId) {
        store.putString(PREFS_KEY_ADVERTISING_ID, advertId);
    }

    String getAdvertisingId() {
        return store.getString(PREFS_KEY_ADVERTISING_ID);
    }

    // endregion Advert Id

    // region Late Flag

    void setLate(boolean late) {
        store.putBoolean(PREFS_KEY_LATE, late);
    }

    boolean isLate() {
        // false until setLate has been called with true.
        return store.getBoolean(PREFS_KEY_LATE, false);
    }

    // endregion

    // region App Version Code

    void setAppVersionCode(int versionCode) {
        store.putInt(PREFS_KEY_APP_VERSION_CODE, versionCode);
    }

    int getAppVersionCode() {
        return store.getInt(PREFS_KEY_APP_VERSION_CODE, 0);
    }

    // endregion App Version Code

    // region GCM Token

    void setGcmToken(String token) {
        store.putString(PREFS_KEY_GCM_TOKEN, token);
    }

    String getGcmToken() {
        return store.getString(PREFS_KEY_GCM_TOKEN);
    }

    // endregion GCM Token

    // region Campaign

    boolean saveCampaign(CampaignState campaignState) {
        // Loads all stored campaigns, replaces the entry for this campaign and writes the full map
        // back. For campaign ID 7 the entry goes under key "7", with the value from
        // campaignState.toJson(). Returns false, and writes nothing, only when the serialized map
        // text is empty.
        boolean result;
        Map<String, Object> campaignsMap = loadCampaigns();
        // A missing or empty stored map is replaced by a new one, so the put below always has a
        // map to write into.
        if (ValidationUtils.isEmptyMap(campaignsMap)) {
            campaignsMap = new HashMap<>();
        }

        campaignsMap.put(String.valueOf(campaignState.getCampaignId()), campaignState.toJson());
        String json = JsonUtils.fillJsonObject(new JSONObject(), campaignsMap).toString();

        if (TextUtils.isEmpty(json)) {
            result = false;
        } else {
            store.putString(PREFS_KEY_CAMPAIGNS, json);
            result = true;
        }

        return result;
    }

    private Map<String, Object> loadCampaigns() {
        String json = store.getString(PREFS_KEY_CAMPAIGNS);

        // null when nothing is stored, and saveCampaign and getCampaign treat that as no
        // campaigns.
        return TextUtils.isEmpty(json) ? null : JsonUtils.jsonToMap(json);
    }

    /**
     * An unknown ID gives a fresh CampaignState(campaignId, 0, 0L), which is not saved. Stored
     * entries are read back as strings and parsed with CampaignState.fromJson.
     */
    CampaignState getCampaign(int campaignId) {
        Map<String, Object> campaignsMap = loadCampaigns();
        if (!ValidationUtils.hasValue(campaignsMap, String.valueOf(campaignId))) {
            return new CampaignState(campaignId, 0, 0L);
        } else {
            return CampaignState.fromJson((String)campaignsMap.get(String.valueOf(campaignId)));
        }
    }

    // endregion Campaign

    // region Last Notification Displayed At

    long getLastNotificationDisplayedAt() {
        // 0 means no notification display has been recorded yet.
        return store.getLong(PREFS_KEY_LAST_NOTIFICATION_DISPLAYED_AT, 0);
    }

    void setLastNotificationDisplayedAt(long lastNotificationDisplayedAt) {
        store.putLong(PREFS_KEY_LAST_NOTIFICATION_DISPLAYED_AT, lastNotificationDisplayedAt);
    }

    // endregion

    // region Last Notification Campaign ID

    int getLastNotificationCampaignId() {
        // 0 when no notification campaign has been stored.
        return store.getInt(PREFS_KEY_LAST_NOTIFICATION_CAMPAIGN_ID, 0);
    }

    void setLastNotificationCampaignId(int lastNotificationCampaignId) {
        store.putInt(PREFS_KEY_LAST_NOTIFICATION_CAMPAIGN_ID, lastNotificationCampaignId);
    }

    // endregion

    // region Activated
    void setActivated(boolean activated){
        store.putBoolean(PREFS_KEY_ACTIVATED, activated);
    }

    boolean isActivated(){
        return store.getBoolean(PREFS_KEY_ACTIVATED, false);
    }

    // endregion

    // region Server Time Delta

    long getServerTimeDelta() {
        // 0 until setServerTimeDelta has run, meaning no offset.
        return store.getLong(PREFS_KEY_SERVER_TIME_DELTA, 0);
    }

    /**
     * Stores how far the given server time is from the caller's current time, so adding the delta
     * to a local time estimates server time. For timeInSeconds 1000 and currentSystemTime 990, the
     * stored delta is 10. Both arguments must use the same unit for the delta to be meaningful.
     */
    void setServerTimeDelta(long timeInSeconds, long currentSystemTime) {
        // calculate delta
        long delta = timeInSeconds - currentSystemTime;

        store.putLong(PREFS_KEY_SERVER_TIME_DELTA, delta);
    }

    // endregion

    // region Customer User Id

    String getCustomerUserId() {
        return store.getString(PREFS_KEY_CUSTOMER_USER_ID);
    }

    void setCustomerUserId(String customerUserId) {
        store.putString(PREFS_KEY_CUSTOMER_USER_ID, customerUserId);
    }

    // endregion

    // region Customer Device Id

    String getCustomerDeviceId() {
        return store.getString(PREFS_KEY_CUSTOMER_DEVICE_ID);
    }

    void setCustomerDeviceId(String customerDeviceId) {
        store.putString(PREFS_KEY_CUSTOMER_DEVICE_ID, customerDeviceId);
    }

    // endregion

    // region App Usage Last Reported At

    public long getAppUsageLastReportedAt() {
        // 0 when app usage has never been reported.
        return store.getLong(PREFS_KEY_APP_USAGE_LAST_REPORTED_AT, 0);
    }

    void setAppUsageLastReportedAt(long appUsageLastReportedAt) {
        store.putLong(PREFS_KEY_APP_USAGE_LAST_REPORTED_AT, appUsageLastReportedAt);
    }

    // endregion

    // region Low Battery Last Reported At

    public void setLowBatteryLastReportedAt(long lowBatteryLastReportedAt) {
        store.putLong(PREFS_KEY_LOW_BATTERY_LAST_REPORTED_AT, lowBatteryLastReportedAt);
    }

    public long getLowBatteryLastReportedAt() {
        // 0 when low battery has never been reported.
        return store.getLong(PREFS_KEY_LOW_BATTERY_LAST_REPORTED_AT, 0);
    }

    // endregion

    // region Model Profile Hash

    public void setModelProfileHash(int hash) {
        store.putInt(PREFS_KEY_MODEL_PROFILE_HASH, hash);
    }

    public int getModelProfileHash() {
        // 0 when no hash has been stored.
        return store.getInt(PREFS_KEY_MODEL_PROFILE_HASH, 0);
    }

    // endregion

    // region App Usage Allowed

    public void setAppUsageAllowed(boolean allowed) {
        store.putBoolean(PREFS_KEY_APP_USAGE_ALLOWED, allowed);
    }

    public boolean isAppUsageAllowed() {
        // Defaults to true, unlike the other boolean flags here, so app usage counts as allowed
        // until it is set to false.
        return store.getBoolean(PREFS_KEY_APP_USAGE_ALLOWED, true);
    }

    // endregion

    // region Internal Storage Available

    public void setInternalStorageAvailable(long available) {
        store.putLong(PREFS_KEY_INTERNAL_STORAGE_AVAILABLE, available);
    }

    public long getInternalStorageAvailable() {
        // 0 when no value has been stored; the external storage getter below behaves the same way.
        return store.getLong(PREFS_KEY_INTERNAL_STORAGE_AVAILABLE, 0);
    }

    // endregion

    // region External Storage Available

    public void setExternalStorageAvailable(long storageAvailable) {
        store.putLong(PREFS_KEY_EXTERNAL_STORAGE_AVAILABLE, storageAvailable);
    }

    public long getExternalStorageAvailable() {
        return store.getLong(PREFS_KEY_EXTERNAL_STORAGE_AVAILABLE, 0);
    }

    // endregion
}
