package com.ironsource.appmanager.offers;

import static com.ironsource.appmanager.app.StartHost.runService;
import static com.ironsource.appmanager.app.StartHost.runStartedServices;
import static com.ironsource.appmanager.offers.OffersTestSupport.details;
import static com.ironsource.appmanager.offers.OffersTestSupport.finishDownload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.ProductInfo;
import com.ironsource.appmanager.analytics.AnalyticsReporter;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.app.StubServerTest;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.enums.EPlayDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.offers.database.models.PlayDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.DirectDownloadRepository;
import com.ironsource.appmanager.offers.database.repositories.PlayDownloadRepository;
import com.ironsource.appmanager.receivers.ExportedBroadcastReceiver;
import com.ironsource.appmanager.services.InstallAndDeleteAPKsService;
import com.ironsource.appmanager.ui.activities.ThirdPartyAppShortcutActivity;
import com.ironsource.appmanager.utils.Prefs;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/**
 * The apps picked in the flow, from offer execution through the APK queue, the download, the
 * install and the package events, with services and the manifest's receiver run as Android
 * delivers them and the stub server taking the tracking hits. (The queue's rules are in
 * ApkOfferQueueTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class OffersFlowTest extends StubServerTest {

    private Application app;
    private DownloadManager downloadManager;
    private DirectDownloadRepository directRepository;
    /** The conversions reported, as "event product dimension14". */
    private final List<String> conversions = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void serveConfig() {
        // the served config badges the install shortcut on this OS version
        server.route("/config", (s, request) -> StubServer.Reply.json(s.dataText("apeapi/config.json").replaceFirst("\\{",
                "{\"addBadgeToShortcutEnabled\": true, \"addBadgeToShortcutMaxOSVersionCode\": " + Build.VERSION.SDK_INT + ",")));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartHost.await(StartHost::prepared);
        directRepository = DirectDownloadManager.getsInstance().getDirectDownloadRepository();
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        AnalyticsTracker.getInstance().addReporter((AnalyticsReporter) Proxy.newProxyInstance(AnalyticsReporter.class.getClassLoader(),
                new Class<?>[] {AnalyticsReporter.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportConversion")) {
                        conversions.add(args[0] + " " + args[1] + " " + ((SparseArray<?>) args[6]).get(14));
                    }
                    return null;
                }));
    }

    @Test
    public void apkOfferGoesFromQueueToInstallRequestToFirstLaunchReport() throws Exception {
        OffersExecutionIntentService.startExecution(Collections.singletonList(catalogueApp()),
                new OfferExtras().setAutoInstall(false).setFeatureName("post OOBE"));
        runStartedServices(app);

        DirectDownloadDBItem item = onlyItem("com.example.game");
        assertEquals(EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS, item.getDownloadStatus());
        final DownloadManager.Request request = shadowOf(downloadManager).getRequest(item.getRequestDownloadEnqueueId());
        assertEquals(server.baseUrl() + "/offers/apk/game.apk", shadowOf(request).getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertEquals(server.baseUrl() + "/offers/click?p=game", item.getClickURL());

        final File apk = finishDownload(app, item.getRequestDownloadEnqueueId(), DownloadManager.STATUS_SUCCESSFUL);
        final Intent installerAnswer = runStartedServices(app);
        assertEquals(EDirectDownloadStatus.DOWNLOAD_COMPLETE, onlyItem("com.example.game").getDownloadStatus());
        assertFalse("the APK is deleted once in the install session", apk.exists());

        // The platform asks the user first (install request), then reports the install.
        final Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        runService(new Intent(installerAnswer).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, prompt));
        assertEquals(prompt.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        runService(new Intent(installerAnswer).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        runStartedServices(app);
        assertEquals(EDirectDownloadStatus.INSTALL_SUCCESS, onlyItem("com.example.game").getDownloadStatus());
        assertEquals(-1L, Prefs.getInstance().getLong("com.ironsource.appmanager.KEY_CURRENT_EXECUTING_OFFER", 0L));
        assertNull(shadowOf(downloadManager).getRequest(item.getRequestDownloadEnqueueId()));

        item = onlyItem("com.example.game");
        item.setReferrer("utm_source=offers");
        directRepository.update(item);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_FIRST_LAUNCH, "com.example.game");
        runStartedServices(app);
        assertEquals(EDirectDownloadStatus.LAUNCHED, onlyItem("com.example.game").getDownloadStatus());
        final Intent referrer = lastBroadcast("com.android.vending.INSTALL_REFERRER");
        assertEquals("com.example.game", referrer.getPackage());
        assertEquals("utm_source=offers", referrer.getStringExtra("referrer"));
        final StubServer.Received hit = awaitHit("/offers/track");
        assertEquals("launch", hit.query.get("e"));
        assertEquals("game", hit.query.get("p"));
        assertTrue(conversions.toString(), conversions.contains("launch com.example.game feed-guid"));
    }

    @Test
    public void playOfferInstallCountsOnlyWithinHalfAnHourOfItsShortcutClick() {
        final PlayDownloadRepository playRepository = new PlayDownloadRepository(ORMliteDatabaseManager.getInstance().getHelper());
        playRepository.create(clickedPlayOffer("com.example.recent", System.currentTimeMillis() - 60_000L));
        playRepository.create(clickedPlayOffer("com.example.late", System.currentTimeMillis() - 31 * 60_000L));

        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.recent");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.late");
        runStartedServices(app);

        assertEquals(EPlayDownloadStatus.INSTALL_SUCCESS, playRepository.get("com.example.recent").getDownloadStatus());
        assertEquals(EPlayDownloadStatus.FAILED, playRepository.get("com.example.late").getDownloadStatus());
        final List<String> removed = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.UNINSTALL_SHORTCUT".equals(broadcast.getAction())) {
                removed.add(broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            }
        }
        assertEquals(Arrays.asList("com.example.recent name", "com.example.late name"), removed);
    }

    @Test
    public void uninstallIsReportedOnlyForAnInstalledOffer() {
        directRepository.create(directItem("com.example.launched", EDirectDownloadStatus.LAUNCHED));
        directRepository.create(directItem("com.example.failed", EDirectDownloadStatus.FAILED));

        sendPackageBroadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.launched");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.failed");
        runStartedServices(app);

        assertEquals(EDirectDownloadStatus.UNINSTALL, onlyItem("com.example.launched").getDownloadStatus());
        assertEquals(EDirectDownloadStatus.FAILED, onlyItem("com.example.failed").getDownloadStatus());
        assertNotNull(lastBroadcast("com.android.launcher.action.UNINSTALL_SHORTCUT"));
        assertEquals(Collections.singletonList("uninstall com.example.launched null"), conversions);
    }

    @Test
    public void installedApkOfferGetsTheBadgedShortcutThatLaunchesItsApp() throws Exception {
        final List<String> errors = new CopyOnWriteArrayList<>();
        AnalyticsTracker.getInstance().addReporter((AnalyticsReporter) Proxy.newProxyInstance(AnalyticsReporter.class.getClassLoader(),
                new Class<?>[] {AnalyticsReporter.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportError")) {
                        errors.add(((AnalyticsTracker.ErrorInfo) args[0]).error);
                    }
                    return null;
                }));
        final DirectDownloadDBItem item = directItem("com.example.game", EDirectDownloadStatus.DOWNLOAD_COMPLETE);
        directRepository.create(item);
        final File apk = new File(app.getCacheDir(), "game.apk");
        Files.write(apk.toPath(), "apk".getBytes());

        InstallAndDeleteAPKsService.enqueue(app, apk.getPath(), item);
        final Intent installerAnswer = runStartedServices(app);
        installApp("com.example.game"); // the platform installs it, then answers
        runService(new Intent(installerAnswer).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));

        final Intent tap = lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT").getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ThirdPartyAppShortcutActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(ThirdPartyAppShortcutActivity.class, tap).setup();
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        shadowOf(app.getPackageManager()).deletePackage("com.example.game");
        Robolectric.buildActivity(ThirdPartyAppShortcutActivity.class, tap).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Collections.singletonList("failed to launch app"), errors);
    }

    @Test
    public void firstLaunchOfAnOfferWhoseTrackingUrlDoesNotParseIsStillRecorded() {
        directRepository.create(new DirectDownloadDBItem("mc", null, null, "not a url", "com.example.game", "post OOBE", false,
                "game", false, EDirectDownloadStatus.INSTALL_SUCCESS, null, null, null, null));

        sendPackageBroadcast(Intent.ACTION_PACKAGE_FIRST_LAUNCH, "com.example.game");
        runStartedServices(app);

        assertEquals(EDirectDownloadStatus.LAUNCHED, onlyItem("com.example.game").getDownloadStatus());
    }

    /** An installed app with its launcher activity and a bitmap icon, as the package manager lists it. */
    private void installApp(String packageName) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.icon = android.R.drawable.star_big_on;
        shadowOf(app.getPackageManager()).installPackage(info);
        final ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** An "apk" app as the feed delivers it: the app, then its token. */
    private App catalogueApp() throws java.io.IOException {
        final JsonObject json = JsonParser.parseString(server.dataText("offers/apk-app.json")).getAsJsonObject();
        final App app = new Gson().fromJson(json, App.class);
        app.setProductInfo(new Gson().fromJson(json.get("token"), ProductInfo.class));
        app.init();
        app.putExtra(14, "feed-guid"); // a custom dimension, as the feed reporter adds it
        return app;
    }

    private DirectDownloadDBItem directItem(String packageName, EDirectDownloadStatus status) {
        final App.AppDetails details = details(server, packageName);
        return new DirectDownloadDBItem(details.getSource(), details.getClickUrl(), details.getDeliveryUrl(), details.getSubtitle(),
                packageName, "post OOBE", false, details.getName(), false, status, null, null, null, null);
    }

    private PlayDownloadDBItem clickedPlayOffer(String packageName, long clickTime) {
        final PlayDownloadDBItem item = new PlayDownloadDBItem("mc", packageName, "post OOBE", null, false,
                packageName + " name", EPlayDownloadStatus.SHORTCUT_CLICKED, null);
        item.setClickTime(clickTime);
        return item;
    }

    private DirectDownloadDBItem onlyItem(String packageName) {
        return directRepository.getDirectDownloadDBItemByPackageNameBlocking(packageName);
    }

    /**
     * A package broadcast as the system sends it. Robolectric registers the manifest's receivers
     * with their filters' actions only, dropping the data scheme "package", so a package: intent
     * reaches ExportedBroadcastReceiver only when addressed to it.
     */
    private void sendPackageBroadcast(String action, String packageName) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)).setClass(app, ExportedBroadcastReceiver.class));
    }

    private Intent lastBroadcast(String action) {
        final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private StubServer.Received awaitHit(String path) throws InterruptedException {
        StartHost.await(() -> !server.received(path).isEmpty());
        return server.received(path).get(0);
    }
}
