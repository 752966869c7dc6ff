package com.ironsource.appmanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.services.DailyAppTasksIntentService;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.oldcommons.BaseManager;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.utils.Prefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** The app as its host starts it: Robolectric creates MainApplication from the manifest, with the stub server up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StubServerTest {

    @BeforeClass
    public static void serveConfig() {
        // the served config also switches Google Analytics off and Engage on
        server.route("/config", (s, request) -> StubServer.Reply.json(s.dataText("apeapi/config.json")
                .replaceFirst("\\{", "{\"reportToGoogleAnalytics\": false, \"engageEnabled\": true,")));
    }

    @Test
    public void appStartPreparesAgainstTheStubServer() throws Exception {
        StartHost.await(StartHost::prepared);

        assertFalse(server.received("/config").isEmpty());
        assertFalse(server.received("/feeds/post-oobe-feed").isEmpty());
        assertEquals(BaseManager.EState.READY, ORMliteDatabaseManager.getInstance().getState());
        assertTrue(ORMliteDatabaseManager.getInstance().getHelper().isOpen());
        assertEquals(BaseManager.EState.READY, DirectDownloadManager.getsInstance().getState());
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> DailyAppTasksIntentService.class.getName()
                .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));
    }

    @Test
    public void reportersFollowTheServedConfig() throws Exception {
        StartHost.await(StartHost::prepared);

        assertEquals(Arrays.asList("AppCloudReporter", "EngageReporter"), ReflectionHelpers.<List<?>>getField(
                AnalyticsTracker.getInstance(), "reporters").stream().map(r -> r.getClass().getSimpleName()).collect(Collectors.toList()));
    }

    @Test
    public void engageIsActivatedAtStartAndStaysActiveOnTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartHost.await(StartHost::prepared);
        runEngageServices(app);
        assertEquals("oobe-api-key", server.received("/engage/settings-oobe").get(0).query.get("api_key"));
        assertEquals(1, server.received("/engage/device-id").size());
        AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - start").build());
        runEngageServices(app);
        assertEquals(1, server.received("/engage/data-enrichment").size());

        app.onCreate(); // the next start, a new process
        StartHost.await(StartHost::prepared);
        AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - start").build());
        runEngageServices(app);
        assertEquals(2, server.received("/engage/data-enrichment").size());
    }

    @Test
    public void oobeStartLeavesFullDataCollectionOffOnceTheEngageFeedIsOff() throws Exception {
        StartHost.await(StartHost::prepared);
        APEAPIManager.INSTANCE.getFeeds().setOverride(OobeSettings.ConfigKeys.ENGAGE_ENABLED, false);

        AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - start").build());

        assertFalse(Prefs.getInstance().getBoolean("com.ironsource.PREF_IS_ENGAGE_DATA_COLLECTION_MODE_FULL", false));
    }

    /** Runs the engage SDK's started services as Android does (StartHost.runService). */
    private static void runEngageServices(Application app) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().startsWith("com.ironsource.aura.engage.sdk.")) {
                StartHost.runService(started);
            }
        }
    }
}
