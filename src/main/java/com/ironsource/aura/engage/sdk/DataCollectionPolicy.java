/*
 * Set of seven data collection permissions that Gson reads from the JSON keys in the annotations,
 * plus two built-in constants with every set flag off or on.
 * AuraEngage.getEffectiveDataCollectionPolicy picks one policy by mode. updateBroadcastReceivers
 * then reads the app-trigger, boot and low-battery flags to switch receivers.
 */
package com.ironsource.aura.engage.sdk;

import com.google.gson.annotations.SerializedName;

public class DataCollectionPolicy {
    @SerializedName("installed_apps")
    private boolean installedAppsAllowed;

    @SerializedName("app_usage")
    private boolean appUsageAllowed;

    @SerializedName("app_triggers")
    private boolean appTriggersAllowed;

    @SerializedName("storage_data")
    private boolean storageDataAllowed;

    @SerializedName("low_battery_indication")
    private boolean lowBatteryIndicationAllowed;

    @SerializedName("boot_complete_indication")
    private boolean bootCompleteIndicationAllowed;

    /**
     * Neither built-in constant sets this flag, so it is false in FULL_POLICY as well as in
     * MINIMUM_POLICY. Only a server policy or setGaidAllowed turns it on.
     */
    @SerializedName("gaid_allowed")
    private boolean gaidAllowed;

    /**
     * Double-brace initialization creates an anonymous subclass whose instance initializer calls
     * the setters. Each constant is one shared object that getEffectiveDataCollectionPolicy
     * returns directly.
     */
    static final DataCollectionPolicy MINIMUM_POLICY = new DataCollectionPolicy() {{
        setAppTriggersAllowed(false);
        setAppUsageAllowed(false);
        setBootCompleteIndicationAllowed(false);
        setInstalledAppsAllowed(false);
        setLowBatteryIndicationAllowed(false);
        setStorageDataAllowed(false);
    }};

    static final DataCollectionPolicy FULL_POLICY = new DataCollectionPolicy() {{
        setAppTriggersAllowed(true);
        setAppUsageAllowed(true);
        setBootCompleteIndicationAllowed(true);
        setInstalledAppsAllowed(true);
        setLowBatteryIndicationAllowed(true);
        setStorageDataAllowed(true);
    }};

    /**
     * modeName is the key looked up in the server settings' policy map, so "minimum" and "full"
     * select server policies. CUSTOM's name is never looked up, because that mode returns the
     * custom policy first.
     */
    public enum DataCollectionMode {
        MINIMUM("minimum"),
        FULL("full"),
        CUSTOM("custom");

        private final String modeName;

        DataCollectionMode(String modeName) {
            this.modeName = modeName;
        }

        public String getModeName() {
            return modeName;
        }
    }

    boolean isAppUsageAllowed() {
        return appUsageAllowed;
    }

    boolean isInstalledAppsAllowed() {
        return installedAppsAllowed;
    }

    public void setInstalledAppsAllowed(boolean installedAppsAllowed) {
        this.installedAppsAllowed = installedAppsAllowed;
    }

    public void setAppUsageAllowed(boolean appUsageAllowed) {
        this.appUsageAllowed = appUsageAllowed;
    }

    public boolean isAppTriggersAllowed() {
        return appTriggersAllowed;
    }

    public void setAppTriggersAllowed(boolean appTriggersAllowed) {
        this.appTriggersAllowed = appTriggersAllowed;
    }

    public boolean isStorageDataAllowed() {
        return storageDataAllowed;
    }

    public void setStorageDataAllowed(boolean storageDataAllowed) {
        this.storageDataAllowed = storageDataAllowed;
    }

    public boolean isLowBatteryIndicationAllowed() {
        return lowBatteryIndicationAllowed;
    }

    public void setLowBatteryIndicationAllowed(boolean lowBatteryIndicationAllowed) {
        this.lowBatteryIndicationAllowed = lowBatteryIndicationAllowed;
    }

    public boolean isBootCompleteIndicationAllowed() {
        return bootCompleteIndicationAllowed;
    }

    public void setBootCompleteIndicationAllowed(boolean bootCompleteIndicationAllowed) {
        this.bootCompleteIndicationAllowed = bootCompleteIndicationAllowed;
    }

    public boolean isGaidAllowed() {
        return gaidAllowed;
    }

    public void setGaidAllowed(boolean withGaid) {
        this.gaidAllowed = withGaid;
    }

    /**
     * Logs only when the feature is disabled, naming the current collection mode. Enabled features
     * produce no log line.
     */
    static void logPolicyState(String feature, boolean enabled) {
        if (!enabled) {
            EngageLog.debug("Collection Policy for " + feature + " is " + (enabled ? "enabled" : "disabled") +
                    " (Collection Mode = " + AuraEngage.getInstance().getDataCollectionPolicyMode() + ")");
        }
    }
}
