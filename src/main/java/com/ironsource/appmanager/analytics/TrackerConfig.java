package com.ironsource.appmanager.analytics;

/**
 * Settings for one GA tracker: the tracking ID, a dimension bitmask, and two feature flags that
 * TrackerFactory.createGaTracker reads.
 */
public class TrackerConfig {

    private String trackingId;
    private int dimensionMask;
    private boolean adsFeaturesEnabled;
    private boolean exceptionReportingEnabled;

    /**
     * Create a tracker Config
     *
     * @param trackingId The Google Analytics 'UA-xxxxx-y' formatted tracking ID
     */
    public TrackerConfig(String trackingId) {
        // The default mask 8191 (0x1FFF) sets bits 0 through 12, the same mask AppCloudReporter
        // returns.
        this(trackingId, 8191);
    }

    /**
     * Create a tracker Config
     *
     * @param trackingId    The Google Analytics 'UA-xxxxx-y' formatted tracking ID
     * @param dimensionMask A bitmask of custom dimensions for this tracker
     */
    public TrackerConfig(String trackingId, int dimensionMask) {
        this.trackingId = trackingId;
        this.dimensionMask = dimensionMask;
    }

    public void setAdsFeaturesEnabled(boolean isAdsFeatureEnabled) {
        this.adsFeaturesEnabled = isAdsFeatureEnabled;
    }

    public String getTrackingId() {
        return this.trackingId;
    }

    public int getDimensionMask() {
        return this.dimensionMask;
    }

    /**
     * This stays false unless setAdsFeaturesEnabled is called.
     */
    public boolean isAdsFeaturesEnabled() {
        return this.adsFeaturesEnabled;
    }

    public boolean isExceptionReportingEnabled() {
        return this.exceptionReportingEnabled;
    }
}
