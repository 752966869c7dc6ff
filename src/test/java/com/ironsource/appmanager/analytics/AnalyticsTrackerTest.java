package com.ironsource.appmanager.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.appcloud.analytics.AppCloudAnalytics;
import com.ironsource.appmanager.analytics.AnalyticsTracker.FunnelStep.FunnelStepBuilder;
import com.ironsource.appmanager.app.AppPreparationManager;
import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.oldcommons.BaseManager;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.aura.engage.sdk.AuraEngage;
import com.ironsource.aura.engage.sdk.DataCollectionPolicy.DataCollectionMode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubserver.StubServer;

/**
 * The "oobe - start" funnel step, reported through the facade after the app's start, reaches the
 * backends config switches on: AppCloud sends it to the stub server, Engage turns on full data
 * collection.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StartHost.startTestStubServer();
    }

    @AfterClass
    public static void stopServer() {
        StartHost.stopTestStubServer(server);
    }

    @Test
    public void aReportReachesTheReportersConfigSwitchesOnOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Hits go out a second after they are queued instead of 30.
        AppCloudAnalytics.getInstance(app).setFlushIntervalInSeconds(1);

        // The start's reporters, from the keys' defaults (the stub config sets neither): AppCloud on, Engage off
        StartHost.await(() -> AppPreparationManager.getInstance().getState() == BaseManager.EState.READY);
        AnalyticsTracker.getInstance().reportFunnelEvent(new FunnelStepBuilder("oobe - start").build());
        StartHost.await(() -> oobeStartHits() == 1);
        assertEquals(DataCollectionMode.MINIMUM, AuraEngage.getInstance().getDataCollectionPolicyMode());

        // The reverse, as config overrides, with the reporters set up again
        RemoteConfig config = APEAPIManager.INSTANCE.getFeeds();
        config.setOverride(OobeSettings.ConfigKeys.REPORT_TO_INTERNAL_ANALYTICS, false);
        config.setOverride(OobeSettings.ConfigKeys.ENGAGE_ENABLED, true);
        ReflectionHelpers.<List<?>>getField(AnalyticsTracker.getInstance(), "reporters").clear();
        ReporterSetup.setUp(app);
        AnalyticsTracker.getInstance().reportFunnelEvent(new FunnelStepBuilder("oobe - start").build());
        assertEquals(DataCollectionMode.FULL, AuraEngage.getInstance().getDataCollectionPolicyMode());
        Thread.sleep(3000); // a hit would have been sent by now
        assertEquals(1, oobeStartHits());
    }

    private static long oobeStartHits() {
        return server.received("/analytics").stream().filter(hit -> hit.body.contains("oobe - start")).count();
    }
}
