package com.ironsource.appmanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ironsource.appmanager.services.PrepareAppService;
import com.ironsource.appmanager.utils.Prefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

/**
 * The app starts while its config server answers with an error: RetryScheduler schedules
 * PrepareAppService; once the server answers, the retry prepares the app and resets the retries.
 */
@RunWith(RobolectricTestRunner.class)
public class PreparationRetryTest extends StubServerTest {

    private static final String INTERVAL_POSITION = "com.ironsource.appmanager.KEY_CURRENT_INTERVAL_POSITION";

    private static volatile boolean configDown = true;

    @BeforeClass
    public static void serveConfig() {
        server.route("/config", (s, request) -> configDown
                ? StubServer.Reply.status(503) : StubServer.Reply.json(s.dataText("apeapi/config.json")));
    }

    @Test
    public void configErrorSchedulesPrepareAppServiceAndSuccessResetsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        StartHost.await(() -> Prefs.getStore().getInt(INTERVAL_POSITION, 0) == 1);

        ShadowAlarmManager.ScheduledAlarm retry = alarms.getScheduledAlarms().stream()
                .filter(alarm -> PrepareAppService.class.getName().equals(
                        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().get();
        assertTrue(retry.triggerAtTime - System.currentTimeMillis() <= 3000);
        Intent retryIntent = shadowOf(retry.operation).getSavedIntent();

        configDown = false;
        Robolectric.buildService(PrepareAppService.class, retryIntent).create().startCommand(0, 1);
        StartHost.await(StartHost::prepared);

        assertEquals(0, Prefs.getStore().getInt(INTERVAL_POSITION, -1));
        assertTrue(shadowOf(retry.operation).isCanceled());
    }
}
