package com.ironsource.appmanager.analytics;

import android.content.Context;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.appcloud.analytics.AppCloudAnalytics;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.app.AppIdentity;
import com.ironsource.appmanager.oobe.OobeSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the analytics backends that remote config switches on (reportToAppCloudAnalytics,
 * reportToGoogleAnalytics, engageEnabled), gives each the user's test id, install source and A/B
 * test, and adds them to AnalyticsTracker. Runs once per process, on the first config ready.
 */
public class ReporterSetup {

    public static void setUp(Context context) {
        final RemoteConfig config = APEAPIManager.INSTANCE.getFeeds();
        final TrackerFactory trackerFactory = new TrackerFactory(context);
        final AnalyticsTracker analytics = AnalyticsTracker.getInstance();
        final List<AnalyticsReporter> reporters = new ArrayList<>();

        if (config.getBoolean(OobeSettings.ConfigKeys.REPORT_TO_INTERNAL_ANALYTICS)) {
            final AppCloudAnalytics appCloudAnalytics = AppCloudAnalytics.getInstance(context);
            appCloudAnalytics.setAllowedNetworkTypes(AppCloudAnalytics.NETWORK_WIFI
                    | (config.getBoolean(OobeSettings.ConfigKeys.REPORT_TO_INTERNAL_ANALYTICS_OVER_MOBILE_ENABLED) ? AppCloudAnalytics.NETWORK_MOBILE : 0));
            appCloudAnalytics.setIsAllowedOverRoaming(config.getBoolean(OobeSettings.ConfigKeys.REPORT_TO_INTERNAL_ANALYTICS_OVER_ROAMING_ENABLED));
            reporters.add(new AppCloudReporter(trackerFactory.createTracker()));
        }
        if (config.getBoolean(OobeSettings.ConfigKeys.REPORT_TO_GOOGLE_ANALYTICS)) {
            final TrackerConfig gaConfig = new TrackerConfig(context.getString(R.string.analytics_gaTrackingId));
            reporters.add(new GoogleAnalyticsReporter(trackerFactory.createGaTracker(gaConfig), gaConfig.getDimensionMask()));
        }
        if (config.getBoolean(OobeSettings.ConfigKeys.ENGAGE_ENABLED)) {
            reporters.add(new EngageReporter());
        }

        for (AnalyticsReporter reporter : reporters) {
            reporter.setTestId(String.valueOf(AppIdentity.getUserTestId()));
            reporter.setSource(AppIdentity.getInstallSource());
            reporter.setAbTest(config.getString(OobeSettings.ConfigKeys.ABTID), config.getString(OobeSettings.ConfigKeys.ABTG));
            analytics.addReporter(reporter);
        }
    }
}
