/*
 * Stand-in for Google Play services' Google Analytics Tracker (com.google.android.gms.analytics),
 * which no reachable registry serves. It keeps the parameters set on it and logs each hit
 * (android.util.Log) instead of sending it to Google's servers. Only the members the project calls
 * are here.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<String, String>();
    private long sessionTimeout;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public String get(String key) {
        return params.get(key);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void enableExceptionReporting(boolean enable) {
        this.exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    /**
     * Logs the hit: the tracker's parameters, overridden by the hit's own.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> all = new TreeMap<String, String>(params);
        if (hit != null) {
            all.putAll(hit);
        }
        Log.i(GoogleAnalytics.TAG, (analytics.isDryRunEnabled() ? "dry run hit: " : "hit: ") + all);
    }
}
