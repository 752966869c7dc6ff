package com.ironsource.appmanager.analytics;

import android.content.Context;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.oobe.OobeSettings;

/**
 * Builds the analytics backends that remote config switches on (reportToAppCloudAnalytics,
 * reportToGoogleAnalytics, engageEnabled) and adds them to AnalyticsTracker. Runs once, at app
 * start.
 */
public class ReporterSetup {

    public static void setUp(Context context) {
        final RemoteConfig config = APEAPIManager.INSTANCE.getFeeds();
        final TrackerFactory trackerFactory = new TrackerFactory(context);
        final AnalyticsTracker analytics = AnalyticsTracker.getInstance();

        if (config.getBoolean(OobeSettings.ConfigKeys.REPORT_TO_INTERNAL_ANALYTICS)) {
            analytics.addReporter(new AppCloudReporter(trackerFactory.createTracker()));
        }
        if (config.getBoolean(OobeSettings.ConfigKeys.REPORT_TO_GOOGLE_ANALYTICS)) {
            final TrackerConfig gaConfig = new TrackerConfig(context.getString(R.string.analytics_gaTrackingId));
            analytics.addReporter(new GoogleAnalyticsReporter(trackerFactory.createGaTracker(gaConfig), gaConfig.getDimensionMask()));
        }
        if (config.getBoolean(OobeSettings.ConfigKeys.ENGAGE_ENABLED)) {
            analytics.addReporter(new EngageReporter());
        }
    }
}
