package com.ironsource.aura.engage.sdk;

import static android.os.Looper.getMainLooper;
import static com.ironsource.appmanager.app.StartHost.runService;
import static com.ironsource.appmanager.app.StartHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.ironsource.appmanager.receivers.ExportedBroadcastReceiver;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The engage SDK's jobs as a host app and Android start them, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuraEngageTest {

    private Application app;
    private StubServer server;
    private AuraEngage engage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(Paths.get("stubs/data")).start(0);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString(AuraEngage.SETTINGS_URL_FORMAT_KEY, server.baseUrl() + "/engage/settings%s");
        engage = AuraEngage.getInstance();
        engage.init(app, "test#key-1", "123");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // deactivate() unregisters on a thread of its own, which would build the preferences again
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Unregister-GCM")) {
                thread.join();
            }
        }
        // The SDK's singletons keep the context of the test that built them
        clearStatic(AuraEngage.class, "instance");
        clearStatic(EngagePreferences.class, "mInstance");
        clearStatic(EngageDatabase.class, "instance");
        clearStatic(ExceptionReporter.class, "reportData");
        clearStatic(Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging"), "instance");
        Field queue = VolleyRequestManager.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        queue.set(VolleyRequestManager.INSTANCE, null);
        VolleyRequestManager.INSTANCE.setAllowedOverRoaming(false);
        VolleyRequestManager.INSTANCE.setAllowedOverMobileData(true);
    }

    @Test
    public void activationGetsDeviceIdAndSettingsAndDeactivationReversesIt() {
        activate();

        assertEquals("key-1", server.received("/engage/settings-test").get(0).query.get("api_key"));
        assertEquals(1, server.received("/engage/device-id").size());
        assertFalse(engage.getEngageDeviceId().isEmpty());
        assertEquals(server.baseUrl() + "/engage/events", EngagePreferences.getInstance(app).getSettings().getEventsEndpoint());
        assertTrue(server.received("/engage/events").get(0).body.contains("device_id_initialized"));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(RefreshSdkJobService.JOB_ID));

        // The refresh job activates again; the settings are fresh, so nothing is fetched
        Robolectric.buildService(RefreshSdkJobService.class).create().get().onStartJob(null);
        runStartedServices(app);
        assertEquals(1, server.received("/engage/settings").size());

        engage.deactivate();
        runStartedServices(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        runService(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        assertNull(jobs.getPendingJob(RefreshSdkJobService.JOB_ID));
        assertFalse(engage.hasDeviceIdentity());
    }

    @Test
    public void eventsReachTheEventsEndpointAndLeaveTheTable() throws Exception {
        activate();

        engage.reportEvent(new ReportEvent("level_up")); // not a flush event: kept
        runStartedServices(app);
        assertEquals(1, EngageDatabase.getInstance(app).getAllEvents().size());
        engage.reportEvent(new ReportEvent("purchase", "item", 2.5)); // a flush event of the settings
        runStartedServices(app);

        String body = last(server.received("/engage/events")).body;
        assertTrue(body.contains("\"event_name\":\"level_up\"") && body.contains("\"event_name\":\"purchase\""));
        assertTrue(body.contains("\"api_key\":\"key-1\""));
        assertTrue(EngageDatabase.getInstance(app).getAllEvents().isEmpty());
    }

    @Test
    public void offlineFlushWaitsForTheFlushJob() {
        activate();
        int posts = server.received("/engage/events").size();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        engage.reportEvent(new ReportEvent("purchase"));
        runStartedServices(app);
        assertEquals(posts, server.received("/engage/events").size());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(FlushEventsJobService.JOB_ID));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        Robolectric.buildService(FlushEventsJobService.class).create().get().onStartJob(null);
        runStartedServices(app);
        assertTrue(last(server.received("/engage/events")).body.contains("\"event_name\":\"purchase\""));
        assertTrue(EngageDatabase.getInstance(app).getAllEvents().isEmpty());
    }

    @Test
    public void offlineFlushJobWaitsForAnUnmeteredNetworkWhenOnlyMobileDataIsBanned() {
        activate();
        engage.setAllowedOverRoaming(true);
        engage.setAllowedOverMobileData(false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        engage.reportEvent(new ReportEvent("purchase"));
        runStartedServices(app);

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobs.getPendingJob(FlushEventsJobService.JOB_ID).getNetworkType());
    }

    @Test
    public void pushMessageShowsNotificationWhoseClickRunsItsAction() {
        activate();
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/offer"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, browser);

        app.sendBroadcast(pushMessage("77", "openLink?link=%22https%3A%2F%2Fexample.com%2Foffer%22"));
        shadowOf(getMainLooper()).idle();
        runStartedServices(app);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(77);
        assertEquals("Hi", shadowOf(notification).getContentTitle().toString());
        assertTrue(last(server.received("/engage/events")).body.contains("push_displayed"));

        runService(shadowOf(notification.contentIntent).getSavedIntent());
        runStartedServices(app);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.com/offer", opened.getDataString());
        assertEquals("com.example.browser", opened.getComponent().getPackageName());
        assertTrue(last(server.received("/engage/events")).body.contains("push_action"));
    }

    @Test
    public void pushMessageWithoutButtonsIsSuppressedAsInvalid() {
        activate();
        Intent push = pushMessage("79", "dismiss");
        push.putExtra("push", "{\"title\":\"Hi\",\"message\":\"New offer\",\"deep_link\":\"dismiss\"}");

        app.sendBroadcast(push);
        shadowOf(getMainLooper()).idle();
        runStartedServices(app);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(79));
        assertTrue(last(server.received("/engage/events")).body.contains("push_suppressed"));
    }

    @Test
    public void dataEnrichmentReachesItsEndpoint() {
        activate();

        engage.setOptIn(AuraEngage.OptInStatus.ENABLED);
        runStartedServices(app);

        String body = last(server.received("/engage/data-enrichment")).body;
        assertTrue(body.contains("\"offer_communication_state\":100"));
        assertTrue(body.contains("\"app_package_id\":123"));
    }

    @Test
    public void bootCompleteIsReportedWhenThePolicyEnablesItsReceiver() {
        engage.setDataCollectionMode(DataCollectionPolicy.DataCollectionMode.FULL);
        activate();
        // the SDK alone: the app's own boot handling (ExportedBroadcastReceiver, which needs MainApplication) is left out
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (wrapper.broadcastReceiver instanceof ExportedBroadcastReceiver) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
            }
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        runStartedServices(app);

        assertTrue(last(server.received("/engage/events")).body.contains("\"event_name\":\"boot_complete\""));
    }

    @Test
    public void receiversFollowTheEffectivePolicy() {
        activate(); // minimum: the server's "minimum" policy allows no trigger
        assertFalse(isEnabled(AppTrackerBroadcastReceiver.class));

        engage.setDataCollectionMode(DataCollectionPolicy.DataCollectionMode.FULL);
        assertTrue(isEnabled(AppTrackerBroadcastReceiver.class));
        assertTrue(isEnabled(BatteryLowReceiver.class));

        DataCollectionPolicy custom = new DataCollectionPolicy();
        custom.setBootCompleteIndicationAllowed(true);
        engage.setDataCollectionPolicy(custom);
        assertTrue(isEnabled(DeviceBootCompleteBroadcastReceiver.class));
        assertFalse(isEnabled(BatteryLowReceiver.class));

        engage.deactivate();
        assertFalse(isEnabled(DeviceBootCompleteBroadcastReceiver.class));
    }

    @Test
    public void receiversFallBackToTheBuiltInPolicyWhenTheSettingsLackTheMode() {
        server.route("/engage/settings", (s, request) -> StubServer.Reply.json(s.dataText("engage/settings.json")
                .replace("{{now}}", "0").replace("\"full\":", "\"standard\":")));
        activate();

        engage.setDataCollectionMode(DataCollectionPolicy.DataCollectionMode.FULL);

        assertTrue(isEnabled(AppTrackerBroadcastReceiver.class));
        assertTrue(isEnabled(BatteryLowReceiver.class));
    }

    @Test
    public void activationCompletesWhenTheSettingsNameNoFlushEvents() {
        server.route("/engage/settings", (s, request) -> StubServer.Reply.json(s.dataText("engage/settings.json")
                .replace("{{now}}", "0").replaceAll("\"flush_events\": \\[[^\\]]*\\],", "")));
        activate();

        assertTrue(EngagePreferences.getInstance(app).getSettings().getFlushEvents()
                .contains(ReportEvent.PUSH_DISPLAYED.getEventName()));
    }

    @Test
    public void flushSendsEveryEventOnceInBatchesOfTheSettingsSize() throws Exception {
        server.route("/engage/settings", (s, request) -> StubServer.Reply.json(s.dataText("engage/settings.json")
                .replace("{{now}}", "0").replace("\"max_batch_size_in_kb\": 64", "\"max_batch_size_in_kb\": 1")));
        activate();
        int posts = server.received("/engage/events").size();

        for (int i = 0; i < 5; i++) {
            engage.reportEvent(new ReportEvent("level_" + i));
        }
        engage.reportEvent(new ReportEvent("purchase"));
        runStartedServices(app);

        List<StubServer.Received> batches = server.received("/engage/events").subList(posts, server.received("/engage/events").size());
        assertTrue(batches.size() > 1);
        String all = "";
        for (StubServer.Received batch : batches) {
            all += batch.body;
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(all.indexOf("\"level_" + i + "\""), all.lastIndexOf("\"level_" + i + "\""));
            assertTrue(all.contains("\"level_" + i + "\""));
        }
        assertTrue(EngageDatabase.getInstance(app).getAllEvents().isEmpty());
    }

    @Test
    public void notificationIntentsCarryTheTokenPerformActionReads() throws Exception {
        activate();
        app.sendBroadcast(pushMessage("78", "dismiss"));
        shadowOf(getMainLooper()).idle();
        runStartedServices(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(78);

        String token = shadowOf(notification.contentIntent).getSavedIntent().getAction();
        assertEquals(78, Utils.decodeToken(token).getCampaignData().getCampaignId());
        engage.performActionSync(token); // dismiss: the notification goes
        assertNull(shadowOf(notifications).getNotification(78));

        // The delete intent reports a dismiss
        runService(shadowOf(notification.deleteIntent).getSavedIntent());
        runStartedServices(app);
        assertTrue(last(server.received("/engage/events")).body.contains("push_dismissed"));
    }

    // region helpers

    private void activate() {
        engage.activate();
        runStartedServices(app);
        assertTrue(engage.hasDeviceIdentity());
    }

    private Intent pushMessage(String campaignId, String deepLink) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "YOUR_GCM_SENDER_ID");
        intent.putExtra("app_package_id", "123");
        intent.putExtra("campaign_id", campaignId);
        intent.putExtra("push", "{\"title\":\"Hi\",\"message\":\"New offer\",\"deep_link\":\"" + deepLink + "\",\"buttons\":[]}");
        return intent;
    }

    private boolean isEnabled(Class<?> receiver) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    // endregion
}
