package com.ironsource.appmanager.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ironsource.appcloud.analytics.AppCloudAnalytics;
import com.ironsource.appcloud.analytics.Tracker;
import com.ironsource.appmanager.logging.Logger;

/**
 * Builds AppCloud and Google Analytics trackers. Global setup for both runs in the constructor,
 * before any tracker is created.
 */
public class TrackerFactory implements TrackerProvider {

    private Context context;

    public TrackerFactory(Context context) {
        // Keeping only the application context means the factory never holds on to an Activity
        // that might be passed in.
        this.context = context.getApplicationContext();
        configureAppCloud();
        configureGoogleAnalytics();
    }

    @Override
    public Tracker createTracker() {
        Tracker tracker = AppCloudAnalytics
                .getInstance(context)
                .newTracker("YOUR_APPCLOUD_APP_KEY");
        // Uses the same 300 timeout as the GA tracker in createGaTracker.
        tracker.setSessionTimeout(300L);

        if (!("".isEmpty())) {
            Logger.debug("Using AppCloud analytics zero rate endpoint: ");
            tracker.setIBEndPoint("");
        }
        if (!("".isEmpty())) {
            Logger.debug("Using AppCloud analytics zero rate endpoint bulk: ");
            tracker.setIBEndPointBulk("");
        }

        return tracker;
    }

    @Override
    public com.google.android.gms.analytics.Tracker createGaTracker(TrackerConfig config) {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this.context);

        com.google.android.gms.analytics.Tracker tracker = googleAnalytics.newTracker(config.getTrackingId());
        // GoogleAnalytics counts this in seconds, so 300 is five minutes.
        tracker.setSessionTimeout(300L);

        tracker.enableExceptionReporting(config.isExceptionReportingEnabled());
        tracker.enableAdvertisingIdCollection(config.isAdsFeaturesEnabled());

        Logger.debug("Enable GA enable advertising features: " + config.isAdsFeaturesEnabled());
        Logger.debug("Enable GA exception reporting: " + config.isExceptionReportingEnabled());

        return tracker;
    }

    private void configureAppCloud() {
        AppCloudAnalytics analytics = AppCloudAnalytics.getInstance(this.context);

        analytics.setLogger(null);
    }

    private void configureGoogleAnalytics() {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this.context);

        googleAnalytics.setLocalDispatchPeriod(30);
        googleAnalytics.setDryRun(false);
    }

}
