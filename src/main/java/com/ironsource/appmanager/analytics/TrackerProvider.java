/*
 * Supplies an AppCloud tracker and Google Analytics trackers; TrackerFactory implements it.
 */
package com.ironsource.appmanager.analytics;

import com.ironsource.appcloud.analytics.Tracker;

public interface TrackerProvider {

    public Tracker createTracker();

    public com.google.android.gms.analytics.Tracker createGaTracker(TrackerConfig config);
}
