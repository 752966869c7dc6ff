/*
 * Stand-in for Google Play services' Google Analytics (com.google.android.gms.analytics), which no
 * reachable registry serves. It hands out trackers that log their hits instead of sending them, so
 * the app's reporting code runs without another company's device services. Only the members the
 * project calls are here.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    static final String TAG = "GAv4-stand-in";

    private static GoogleAnalytics instance;

    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        Log.d(TAG, "local dispatch period: " + dispatchPeriodInSeconds + "s");
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }
}
