package com.ironsource.appmanager.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.ironsource.apeapi.model.App;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.app.StubServerTest;
import com.ironsource.appmanager.offers.APKOfferQueueManagerIntentService;
import com.ironsource.appmanager.offers.OfferExtras;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.enums.EPlayDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.offers.database.models.PlayDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.PlayDownloadRepository;
import com.ironsource.appmanager.offers.download.PlayStoreDownloadFlow;
import com.ironsource.appmanager.selfupdate.SelfUpdateDownloadReceiver;
import com.ironsource.appmanager.selfupdate.SelfUpdateService;
import com.ironsource.appmanager.services.DailyAppTasksIntentService;
import com.ironsource.appmanager.services.HandlePackageAddedIntentService;
import com.ironsource.appmanager.services.PromoteOfferLaunchNotificationIntentService;
import com.ironsource.appmanager.ui.activities.GooglePlayAppShortcutActivity;
import com.ironsource.appmanager.utils.Prefs;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** The Play offer, daily tasks, promotion and self-update jobs that run through AppHelpers and the shortcut screen, from their start, and the rules of promotion and self-update. */
@RunWith(RobolectricTestRunner.class)
public class PlayOfferJobsTest extends StubServerTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;

    @BeforeClass
    public static void serveConfig() {
        // the play jobs' config: promotion once a day, self-update to version 200 (not over metered networks)
        server.route("/config", (s, request) -> StubServer.Reply.json(s.dataText("play/config.json")));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartHost.await(StartHost::prepared);
    }

    @Test
    public void playOfferShortcutResolvesItsClickUrlIntoPlayAndTheInstallRemovesIt() throws Exception {
        final String packageName = "com.stubapps.skycast";
        final App.AppDetails offer = new App.AppDetails(packageName, "SkyCast", 1000L, true, "mc",
                server.baseUrl() + "/apeapi/images/icon-news.png", 1L, null, server.baseUrl() + "/apeapi/click/" + packageName,
                null, null, null, "play", null, null);
        new PlayStoreDownloadFlow(offer).execute(new OfferExtras().setFeatureName("post OOBE"));
        final Intent dropped = lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT");
        final Intent tap = dropped.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        // the user taps the shortcut: the click URL is resolved through its redirects into Play
        final ActivityController<GooglePlayAppShortcutActivity> screen = Robolectric.buildActivity(GooglePlayAppShortcutActivity.class, tap).setup();
        final Object fragment = screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
        StartHost.await(() -> webView(fragment) != null);
        PlayTestSupport.browse(webView(fragment));
        ShadowLooper.idleMainLooper();
        final Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + packageName + "&referrer=utm_source%3Dstub", play.getDataString());
        assertTrue(screen.get().isFinishing());
        final PlayDownloadRepository repository = new PlayDownloadRepository(ORMliteDatabaseManager.getInstance().getHelper());
        StartHost.await(() -> repository.get(packageName).getDownloadStatus() == EPlayDownloadStatus.SHORTCUT_CLICKED);

        // installed within half an hour of the click: counted, and the same shortcut is removed
        StartHost.runService(new Intent(app, HandlePackageAddedIntentService.class).putExtra("com.ironsource.EXTRA_PACKAGE", packageName));
        assertEquals(EPlayDownloadStatus.INSTALL_SUCCESS, repository.get(packageName).getDownloadStatus());
        final Intent removed = lastBroadcast("com.android.launcher.action.UNINSTALL_SHORTCUT");
        assertEquals(tap.toUri(0), ((Intent) removed.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).toUri(0));
    }

    @Test
    public void dailyTasksRunEveryTwelveHoursAndReportPlayOfferLaunches() throws Exception {
        final PlayDownloadRepository repository = new PlayDownloadRepository(ORMliteDatabaseManager.getInstance().getHelper());
        repository.create(new PlayDownloadDBItem("mc", "com.example.used", "post OOBE", null, false, "Used",
                EPlayDownloadStatus.INSTALL_SUCCESS, null));
        final PackageStats stats = new PackageStats("com.example.used");
        stats.cacheSize = 4096; // the app has run
        final PackageInfo used = new PackageInfo();
        used.packageName = "com.example.used";
        shadowOf(app.getPackageManager()).addPackage(used, stats);
        final List<String> analytics = PlayTestSupport.recordAnalytics();
        shadowOf(app).clearStartedServices();

        // the daily alarm the app's start set
        final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(12 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(DailyAppTasksIntentService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        StartHost.runService(shadowOf(alarm.operation).getSavedIntent());
        StartHost.await(() -> repository.get("com.example.used").getDownloadStatus() == EPlayDownloadStatus.LAUNCHED);
        assertTrue(analytics.contains("reportConversion launch"));
        assertTrue(analytics.contains("reportUserEvent active"));
        assertEquals(Arrays.asList(PromoteOfferLaunchNotificationIntentService.class.getName(), APKOfferQueueManagerIntentService.class.getName()),
                shadowOf(app).getAllStartedServices().stream().map(intent -> intent.getComponent().getClassName()).collect(Collectors.toList()));
    }

    @Test
    public void promotionNotifiesOfAnInstalledOfferOnceAndItsTapLaunchesTheApp() throws Exception {
        installLaunchable("com.example.notes");
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.notes",
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        DirectDownloadManager.getsInstance().getDirectDownloadRepository().create(new DirectDownloadDBItem("mc", null, null, null,
                "com.example.notes", "post OOBE", false, "Notes", false, EDirectDownloadStatus.INSTALL_SUCCESS, null, null, null, null));
        final List<String> analytics = PlayTestSupport.recordAnalytics();
        shadowOf(app).clearStartedServices();

        PromoteOfferLaunchNotificationIntentService.startPromotionCheck(app);
        final Intent show = shadowOf(app).getNextStartedService();
        StartHost.runService(show);
        final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("Notes", shadowOf(notification).getContentTitle());
        assertTrue(analytics.contains("reportConversion notification - impression"));

        StartHost.runService(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(analytics.contains("reportConversion notification - pressed"));

        // never promoted twice
        StartHost.runService(show);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void promotionIsShownForAnAppWithANonBitmapIcon() throws Exception {
        installLaunchable("com.example.notes");
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.notes", new ColorDrawable(Color.BLUE));
        DirectDownloadManager.getsInstance().getDirectDownloadRepository().create(new DirectDownloadDBItem("mc", null, null, null,
                "com.example.notes", "post OOBE", false, "Notes", false, EDirectDownloadStatus.INSTALL_SUCCESS, null, null, null, null));
        shadowOf(app).clearStartedServices();

        PromoteOfferLaunchNotificationIntentService.startPromotionCheck(app);
        StartHost.runService(shadowOf(app).getNextStartedService());
        final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("Notes", shadowOf(notification).getContentTitle());
    }

    @Test
    public void selfUpdateDownloadsTheNewerApkAndHandsItToTheInstallerAfterTheSignatureCheck() throws Exception {
        // the app's start (version 0, on Wi-Fi) started it
        Robolectric.buildService(SelfUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        final long id = Prefs.getInstance().getLong("com.ironsource.PREF_SELF_UPDATE_ENQUEUE_ID", -1L);
        final DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        final DownloadManager.Request request = shadowOf(downloadManager).getRequest(id);
        assertEquals(server.baseUrl() + "/play/update.apk", shadowOf(request).getUri().toString());

        // what the system DownloadManager does: the file, the row's status, the broadcast
        final File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        new SelfUpdateDownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        final Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(Prefs.getInstance().getBoolean("com.ironsource.PREF_SELF_UPDATE_IS_CURRENTLY_IN_PROGRESS", true));
    }



    @Test
    public void selfUpdateThatCannotBeEnqueuedIsNoLongerMarkedInProgress() throws Exception {
        // the app's start (version 0, on Wi-Fi) started it; here with a URL the DownloadManager does not take
        final Intent start = shadowOf(app).getNextStartedService().putExtra("com.ironsource.EXTRA_LATEST_APK_VERSION_URL",
                "ftp://updates.example.com/update.apk");
        assertTrue(Prefs.getInstance().getBoolean("com.ironsource.PREF_SELF_UPDATE_IS_CURRENTLY_IN_PROGRESS", false));
        Robolectric.buildService(SelfUpdateService.class, start).create().startCommand(0, 1);
        assertEquals(-1L, Prefs.getInstance().getLong("com.ironsource.PREF_SELF_UPDATE_ENQUEUE_ID", -1L));
        assertFalse(Prefs.getInstance().getBoolean("com.ironsource.PREF_SELF_UPDATE_IS_CURRENTLY_IN_PROGRESS", true));
    }

    @Test
    public void promotionIsCheckedOnlyOnceItsIntervalHasPassed() throws Exception {
        shadowOf(app).clearStartedServices();
        final String lastShown = "com.ironsource.appmanager.PREF_KEY_LAST_TIME_OFFER_PROMOTION_NOTIFICATION_SHOWN";
        Prefs.getInstance().putLong(lastShown, System.currentTimeMillis() - DAY + 60000L); // the interval: one day
        PromoteOfferLaunchNotificationIntentService.startPromotionCheck(app);
        assertNull(shadowOf(app).getNextStartedService());

        Prefs.getInstance().putLong(lastShown, System.currentTimeMillis() - DAY - 60000L);
        PromoteOfferLaunchNotificationIntentService.startPromotionCheck(app);
        assertEquals(PromoteOfferLaunchNotificationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void selfUpdateStartsOnlyForAHigherVersionOnAnAllowedNetworkAndOnceAtATime() throws Exception {
        // the app's start (version 0, on Wi-Fi) started it; here its download has ended
        assertEquals(SelfUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Prefs.getInstance().putBoolean("com.ironsource.PREF_SELF_UPDATE_IS_CURRENTLY_IN_PROGRESS", false);
        final PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.versionCode = 200;
        assertFalse("same version", SelfUpdateService.startIfNeeded(app));
        self.versionCode = 199;
        PlayTestSupport.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        assertFalse("metered network", SelfUpdateService.startIfNeeded(app));
        PlayTestSupport.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        assertTrue(SelfUpdateService.startIfNeeded(app));
        assertFalse("already running", SelfUpdateService.startIfNeeded(app));
        assertEquals(server.baseUrl() + "/play/update.apk",
                shadowOf(app).getNextStartedService().getStringExtra("com.ironsource.EXTRA_LATEST_APK_VERSION_URL"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static WebView webView(Object fragment) {
        try {
            final Object resolver = PlayTestSupport.get(fragment, "resolver");
            return resolver == null ? null : (WebView) PlayTestSupport.get(resolver, "webView");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private void installLaunchable(String packageName) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        final ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = packageName;
        main.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), main);
    }


}
