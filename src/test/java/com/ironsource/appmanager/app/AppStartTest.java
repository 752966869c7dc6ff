package com.ironsource.appmanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.ironsource.appmanager.services.DailyAppTasksIntentService;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.oldcommons.BaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app as its host starts it: Robolectric creates MainApplication from the manifest, with the stub server up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StubServerTest {

    @Test
    public void appStartPreparesAgainstTheStubServer() throws Exception {
        StartHost.await(() -> AppPreparationManager.getInstance().getState() == BaseManager.EState.READY);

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
}
