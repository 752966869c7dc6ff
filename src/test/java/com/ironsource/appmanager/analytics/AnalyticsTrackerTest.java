package com.ironsource.appmanager.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.appcloud.analytics.AppCloudAnalytics;
import com.ironsource.appmanager.analytics.AnalyticsTracker.FunnelStep.FunnelStepBuilder;
import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.app.StubServerTest;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.aura.engage.sdk.AuraEngage;
import com.ironsource.aura.engage.sdk.DataCollectionPolicy.DataCollectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The "oobe - start" funnel step, reported through the facade after the app's start, reaches the
 * backends config switches on: AppCloud sends it to the stub server, Engage turns on full data
 * collection.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest extends StubServerTest {

    @Test
    public void aReportReachesTheReportersConfigSwitchesOnOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Hits go out a second after they are queued instead of 30.
        AppCloudAnalytics.getInstance(app).setFlushIntervalInSeconds(1);

        // The start's reporters, from the keys' defaults (the stub config sets neither): AppCloud on, Engage off
        StartHost.await(StartHost::prepared);
        AnalyticsTracker.getInstance().reportFunnelEvent(new FunnelStepBuilder("oobe - start").build());
        StartHost.await(() -> hits("oobe - start") == 1);
        assertEquals(DataCollectionMode.MINIMUM, AuraEngage.getInstance().getDataCollectionPolicyMode());

        // The reverse, as config overrides, with the reporters set up again
        RemoteConfig config = APEAPIManager.INSTANCE.getFeeds();
        config.setOverride(OobeSettings.ConfigKeys.REPORT_TO_INTERNAL_ANALYTICS, false);
        config.setOverride(OobeSettings.ConfigKeys.ENGAGE_ENABLED, true);
        List<AnalyticsReporter> reporters = ReflectionHelpers.getField(AnalyticsTracker.getInstance(), "reporters");
        AnalyticsReporter appCloud = reporters.stream().filter(reporter -> reporter instanceof AppCloudReporter).findFirst().get();
        reporters.clear();
        ReporterSetup.setUp(app);
        AnalyticsTracker.getInstance().reportFunnelEvent(new FunnelStepBuilder("oobe - start").build());
        assertEquals(DataCollectionMode.FULL, AuraEngage.getInstance().getDataCollectionPolicyMode());
        // A later step through the first AppCloud reporter: the flush that sends it comes after any
        // flush of a hit queued before it.
        appCloud.reportFunnelEvent(new FunnelStepBuilder("oobe - end").build());
        StartHost.await(() -> hits("oobe - end") == 1);
        assertEquals(1, hits("oobe - start"));
    }

    private static long hits(String step) {
        return server.received("/analytics").stream().filter(hit -> hit.body.contains(step)).count();
    }
}
