package com.ironsource.appmanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ironsource.appmanager.offers.APKOfferQueueManagerIntentService;
import com.ironsource.appmanager.services.DailyAppTasksIntentService;
import com.ironsource.appmanager.services.PrepareAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** A boot: the app's process starts, then the manifest's receiver gets BOOT_COMPLETED. */
@RunWith(RobolectricTestRunner.class)
public class BootTest extends StubServerTest {

    @Test
    public void bootCompletedPreparesAgainResumesTheFlowChecksTheQueueAndSetsTheDailyAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        StartHost.await(StartHost::prepared);
        // alarms don't outlive a reboot
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent prepare = shadowOf(app).getNextStartedService();
        assertEquals(PrepareAppService.class.getName(), prepare.getComponent().getClassName());
        Intent queueCheck = shadowOf(app).getNextStartedService();
        assertEquals(APKOfferQueueManagerIntentService.class.getName(), queueCheck.getComponent().getClassName());
        assertEquals(3, queueCheck.getIntExtra("com.ironsource.appmanager.EXTRA_COMMAND", 0));
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> DailyAppTasksIntentService.class.getName()
                .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));

        Robolectric.buildService(PrepareAppService.class, prepare).create().startCommand(0, 1);
        StartHost.await(StartHost::prepared);
    }
}
