/*
 * Holds the configuration delivered by the server, filled from JSON by Gson through the
 * SerializedName keys and read by the rest of the SDK through getters. After deserialization,
 * postProcess merges a fixed set of event names into the flush events, so those names stay in the
 * set whatever the server sends. Numeric fields missing from the JSON stay at zero and object
 * fields stay null; only the refresh-interval getter applies a floor.
 */
package com.ironsource.aura.engage.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ServerSettings implements PostProcessingEnabler.PostProcessable {

    /**
     * Double-brace initialization builds an anonymous HashSet subclass from each ReportEvent's
     * event name. The set is only ever copied into flushEvents, never handed out.
     */
    private static final Set<String> defaultFlushEvents = new HashSet<String>() {{
        add(ReportEvent.PUSH_CLICKED.getEventName());
        add(ReportEvent.PUSH_DISMISSED.getEventName());
        add(ReportEvent.PUSH_DISPLAYED.getEventName());
        add(ReportEvent.PUSH_SUPPRESSED.getEventName());
        add(ReportEvent.NOTIFICATIONS_DISABLED.getEventName());
        add(ReportEvent.DEVICE_ID_INITIALIZED.getEventName());
        add(ReportEvent.GAID_OR_LATE_CHANGED.getEventName());
        add(ReportEvent.REGISTER.getEventName());
        add(ReportEvent.DEACTIVATE_SDK.getEventName());
        add(ReportEvent.DO_FLUSH.getEventName());
    }};

    @SerializedName("server_time_in_millis")
    private long serverTimeInMillis;

    @SerializedName("get_device_id_endpoint")
    private String deviceIdEndpoint;

    @SerializedName("errors_report_url")
    private String errorsReportUrl;

    @SerializedName("preloaded_apps_to_include")
    private List<String> preloadedAppsToInclude;

    /**
     * Gson sets these fields by reflection, which is why there are no setters; absent keys leave
     * numeric fields at 0.
     */
    @SerializedName("max_batch_size_in_kb")
    private int maxBatchSizeInKb;

    @SerializedName("data_collection_policies")
    private Map<String, DataCollectionPolicy> dataCollectionPolicies;

    @SerializedName("fast_changing_properties_thresholds")
    private StorageThresholds fastChangingPropertiesThresholds;

    @SerializedName("max_offline_batch_size_in_kb")
    private int maxOfflineBatchSizeInKb;

    @SerializedName("userprofile_endpoint")
    private String userProfileEndpoint;

    @SerializedName("app_usages_endpoint")
    private String appUsagesEndpoint;

    @SerializedName("bg_iam_url")
    private String bgIamUrl;

    @SerializedName("data_enrichment_url")
    private String dataEnrichmentUrl;

    @SerializedName("events_endpoint")
    private String eventsEndpoint;

    @SerializedName("refresh_interval_in_millis")
    private long refreshIntervalInMillis;

    @SerializedName("min_time_between_notification")
    private long minTimeBetweenNotifications;

    /**
     * Event names, matched against ReportEvent event names. getFlushEvents returns this live set,
     * so a caller's changes alter the settings object itself.
     */
    @SerializedName("flush_events")
    private Set<String> flushEvents;

    /**
     * This JSON key is camelCase, unlike the snake_case keys used by the other fields.
     */
    @SerializedName("isSilent")
    private boolean isSilent;

    /**
     * Merges in the defaults: the server can add flush events but never remove these. If
     * flush_events is missing from the JSON, only the defaults are used.
     */
    @Override
    public void postProcess() {
        // Gson leaves flushEvents null when the key is absent, so it is created empty before the
        // merge.
        if (flushEvents == null) {
            flushEvents = new HashSet<String>();
        }
        // addAll skips duplicates, so a server list that already contains some defaults keeps a
        // single copy of each.
        flushEvents.addAll(defaultFlushEvents);
    }

    String getErrorsReportUrl() {
        return errorsReportUrl;
    }

    int getMaxBatchSizeInKb() {
        return maxBatchSizeInKb;
    }

    int getMaxOfflineBatchSizeInKb() {
        return maxOfflineBatchSizeInKb;
    }

    String getBgIamUrl() {
        return bgIamUrl;
    }

    String getDeviceIdEndpoint() {
        return deviceIdEndpoint;
    }

    String getDataEnrichmentUrl() {
        return dataEnrichmentUrl;
    }

    String getAppUsagesEndpoint() {
        return appUsagesEndpoint;
    }

    List<String> getPreloadedAppsToInclude() {
        return preloadedAppsToInclude;
    }

    Set<String> getFlushEvents() {
        return flushEvents;
    }

    boolean isSilent() {
        return isSilent;
    }

    public String getUserProfileEndpoint() {
        return userProfileEndpoint;
    }

    long getMinTimeBetweenNotifications() {
        return minTimeBetweenNotifications;
    }

    long getServerTimeInMillis() {
        return serverTimeInMillis;
    }

    /**
     * Floors the interval at 60,000 ms. A value of 0 (key missing) or 30,000 returns 60,000, while
     * 120,000 comes back unchanged.
     */
    long getRefreshIntervalInMillis() {
        return Math.max(refreshIntervalInMillis, 60000L);
    }

    StorageThresholds getFastChangingPropertiesThresholds() {
        return fastChangingPropertiesThresholds;
    }

    public Map<String, DataCollectionPolicy> getDataCollectionPolicies() {
        return dataCollectionPolicies;
    }

    public String getEventsEndpoint() {
        return eventsEndpoint;
    }

    /**
     * Storage percentages and a low-battery interval in milliseconds, read from a nested JSON
     * object; each field is 0 when its key is absent.
     */
    class StorageThresholds {

        @SerializedName("internal_storage_in_percents")
        private int internalStoragePercents;

        @SerializedName("external_storage_in_percents")
        private int externalStoragePercents;

        /**
         * Held as an int, so the largest interval it can express is about 24.8 days (2,147,483,647
         * ms).
         */
        @SerializedName("min_time_between_low_batteries_in_millis")
        private int minTimeBetweenLowBatteriesInMillis;

        int getInternalStoragePercents() {
            return internalStoragePercents;
        }

        int getExternalStoragePercents() {
            return externalStoragePercents;
        }

        int getMinTimeBetweenLowBatteriesInMillis() {
            return minTimeBetweenLowBatteriesInMillis;
        }
    }

}
