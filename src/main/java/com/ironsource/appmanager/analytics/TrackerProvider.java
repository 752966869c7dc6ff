package com.ironsource.appmanager.analytics;

import com.ironsource.appcloud.analytics.Tracker;

/**
 * Creates the AppCloud tracker and one GA tracker per TrackerConfig.
 */
public interface TrackerProvider {

    public Tracker createTracker();

    public com.ironsource.appcloud.analytics.Tracker createGaTracker(TrackerConfig config);
}
