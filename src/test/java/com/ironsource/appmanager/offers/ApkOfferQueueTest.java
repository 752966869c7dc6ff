package com.ironsource.appmanager.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.DirectDownloadRepository;
import com.ironsource.appmanager.services.HandleAPKDownloadCompleteIntentService;
import com.ironsource.appmanager.utils.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * The APK queue, the download's completion and the install, with the services run as Android
 * delivers them and the download rows as Robolectric's DownloadManager reports them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApkOfferQueueTest {

    private static final String INSTALL_RESULT = "com.ironsource.appmanager.ACTION_INSTALL_RESULT";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private StubServer server;
    private Application app;
    private DownloadManager downloadManager;
    private DirectDownloadRepository directRepository;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(Paths.get("stubs/data")).start(0);
        app = RuntimeEnvironment.getApplication();
        // What MainApplication.onCreate sets; the test runs on a plain Application.
        final Field context = MainApplication.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, app);
        // As the host does: the feed client with the config it reads, here from the stub server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
        final Field initialized = APEAPIManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(APEAPIManager.INSTANCE, false);
        APEAPIManager.INSTANCE.init(new APEAPIManager.ManagerConfig.Builder(
                app, "client-id", "client-token", server.baseUrl(), "access-token").build());
        // The system's download provider, which every device has.
        final PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(app.getPackageManager()).installPackage(downloads);
        // As app start does: the ORMLite helper first, then the download manager over it.
        ORMliteDatabaseManager.getInstance().resetManager(app);
        ORMliteDatabaseManager.getInstance().init(app);
        DirectDownloadManager.getsInstance().resetManager(app);
        DirectDownloadManager.getsInstance().init(app);
        directRepository = DirectDownloadManager.getsInstance().getDirectDownloadRepository();
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @After
    public void tearDown() {
        ORMliteDatabaseManager.getInstance().releaseHelper();
        server.stop();
    }

    @Test
    public void completedDownloadGoesToTheInstallerWhoseAnswerReleasesTheQueue() {
        APKOfferQueueManagerIntentService.startAddDownload(details("com.example.game"), new OfferExtras().setFeatureName("post OOBE"));
        runStartedServices();
        final DirectDownloadDBItem item = onlyItem("com.example.game");
        assertEquals(EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS, item.getDownloadStatus());
        final DownloadManager.Request request = shadowOf(downloadManager).getRequest(item.getRequestDownloadEnqueueId());
        assertEquals(server.baseUrl() + "/offers/apk/game.apk", shadowOf(request).getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertEquals(server.baseUrl() + "/offers/click?p=game", item.getClickURL());

        final File apk = finishDownload(item.getRequestDownloadEnqueueId(), DownloadManager.STATUS_SUCCESSFUL);
        final Intent installerAnswer = runStartedServices();
        assertEquals(EDirectDownloadStatus.DOWNLOAD_COMPLETE, onlyItem("com.example.game").getDownloadStatus());
        assertFalse("the APK is deleted once in the install session", apk.exists());

        // The platform asks the user first (the install request), then reports the install.
        final Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        runService(new Intent(installerAnswer).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, prompt));
        assertEquals(prompt.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(item.getId(), Prefs.getInstance().getLong("com.ironsource.appmanager.KEY_CURRENT_EXECUTING_OFFER", -1L));
        runService(new Intent(installerAnswer).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        runStartedServices();
        assertEquals(EDirectDownloadStatus.INSTALL_SUCCESS, onlyItem("com.example.game").getDownloadStatus());
        assertEquals(-1L, Prefs.getInstance().getLong("com.ironsource.appmanager.KEY_CURRENT_EXECUTING_OFFER", 0L));
        assertNull(shadowOf(downloadManager).getRequest(item.getRequestDownloadEnqueueId()));
    }

    @Test
    public void queueRunsOneDownloadAtATimeAndStartsTheNextWhenOneEnds() {
        APKOfferQueueManagerIntentService.startAddDownload(details("com.example.first"), new OfferExtras());
        APKOfferQueueManagerIntentService.startAddDownload(details("com.example.second"), new OfferExtras());
        runStartedServices();
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        final DirectDownloadDBItem first = onlyItem("com.example.first");
        assertEquals(EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS, first.getDownloadStatus());
        assertEquals(EDirectDownloadStatus.PENDING_DOWNLOAD, onlyItem("com.example.second").getDownloadStatus());

        // A failure the queue does not retry ends the first and frees the slot.
        finishDownload(first.getRequestDownloadEnqueueId(), DownloadManager.STATUS_FAILED);
        runStartedServices();
        assertEquals(EDirectDownloadStatus.FAILED, onlyItem("com.example.first").getDownloadStatus());
        assertEquals(EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS, onlyItem("com.example.second").getDownloadStatus());
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void expiredOfferKeepsTheSlotWhileItsDownloadRunsAndFreesItOnceDownloaded() {
        APKOfferQueueManagerIntentService.startAddDownload(details("com.example.first"), new OfferExtras());
        APKOfferQueueManagerIntentService.startAddDownload(details("com.example.second"), new OfferExtras());
        runStartedServices();
        DirectDownloadDBItem first = onlyItem("com.example.first");
        shadowOf(shadowOf(downloadManager).getRequest(first.getRequestDownloadEnqueueId())).setStatus(DownloadManager.STATUS_RUNNING);

        age("com.example.first", DAY + 60_000L);
        APKOfferQueueManagerIntentService.startQueueCheck();
        runStartedServices();
        assertEquals(EDirectDownloadStatus.PENDING_DOWNLOAD, onlyItem("com.example.second").getDownloadStatus());

        // Downloaded, but the install never confirmed within the TTL.
        first = onlyItem("com.example.first");
        first.setDownloadStatus(EDirectDownloadStatus.DOWNLOAD_COMPLETE);
        directRepository.update(first);
        age("com.example.first", DAY - 60_000L);
        APKOfferQueueManagerIntentService.startQueueCheck();
        runStartedServices();
        assertEquals(EDirectDownloadStatus.PENDING_DOWNLOAD, onlyItem("com.example.second").getDownloadStatus());

        age("com.example.first", DAY + 60_000L);
        APKOfferQueueManagerIntentService.startQueueCheck();
        runStartedServices();
        assertNull(shadowOf(downloadManager).getRequest(first.getRequestDownloadEnqueueId()));
        assertEquals(EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS, onlyItem("com.example.second").getDownloadStatus());
    }

    @Test
    @Config(shadows = ReasonDownloadManager.class)
    public void failedDownloadIsRetriedForTheNamedReasonsUpToTheConfiguredMaximum() {
        APKOfferQueueManagerIntentService.startAddDownload(details("com.example.retried"), new OfferExtras());
        runStartedServices();
        ReasonDownloadManager.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        for (int failures = 0; failures <= 3; failures++) {
            final DirectDownloadDBItem item = onlyItem("com.example.retried");
            assertEquals(EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS, item.getDownloadStatus());
            assertEquals(failures, item.getRetryCounter());
            finishDownload(item.getRequestDownloadEnqueueId(), DownloadManager.STATUS_FAILED);
            runStartedServices();
        }
        assertEquals(EDirectDownloadStatus.FAILED, onlyItem("com.example.retried").getDownloadStatus());

        ReasonDownloadManager.reason = DownloadManager.ERROR_INSUFFICIENT_SPACE;
        APKOfferQueueManagerIntentService.startAddDownload(details("com.example.full"), new OfferExtras());
        runStartedServices();
        finishDownload(onlyItem("com.example.full").getRequestDownloadEnqueueId(), DownloadManager.STATUS_FAILED);
        runStartedServices();
        assertEquals(EDirectDownloadStatus.FAILED, onlyItem("com.example.full").getDownloadStatus());
        assertEquals(0, onlyItem("com.example.full").getRetryCounter());
    }

    /** Robolectric's download rows have no reason column value; this one reports the reason a test sets. */
    @Implements(DownloadManager.class)
    public static class ReasonDownloadManager extends ShadowDownloadManager {
        static int reason;

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_REASON) ? reason : super.getInt(column);
                }
            };
        }
    }

    private App.AppDetails details(String packageName) {
        final String name = packageName.substring(packageName.lastIndexOf('.') + 1);
        return new App.AppDetails(packageName, name, 1000L, false, "mc", server.baseUrl() + "/offers/icon.png", 1L,
                server.baseUrl() + "/offers/apk/" + name + ".apk", server.baseUrl() + "/offers/click?p=" + name,
                server.baseUrl() + "/offers/track?p=" + name, null, null, "apk", null, null);
    }

    private DirectDownloadDBItem onlyItem(String packageName) {
        return directRepository.getDirectDownloadDBItemByPackageNameBlocking(packageName);
    }

    /** Sets the item's last change that long ago, as the clock would after waiting. */
    private void age(String packageName, long millis) {
        ORMliteDatabaseManager.getInstance().getHelper().getWritableDatabase().execSQL(
                "UPDATE DirectDownload SET last_modified = ? WHERE package_name = ?",
                new Object[] {System.currentTimeMillis() - millis, packageName});
    }

    /** What the system DownloadManager does at the end of a download: the row's status, the file, the broadcast. */
    private File finishDownload(long enqueueId, int status) {
        final DownloadManager.Request request = shadowOf(downloadManager).getRequest(enqueueId);
        shadowOf(request).setStatus(status);
        final File file = new File(shadowOf(request).getDestination().getPath());
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "apk".getBytes());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // What ExportedBroadcastReceiver does with DOWNLOAD_COMPLETE; the receiver is not built yet
        // (it waits for AppHelpers).
        HandleAPKDownloadCompleteIntentService.start(app, enqueueId);
        return file;
    }

    /**
     * Runs the services the app started, in order, until none is left. Stops at the package
     * installer's answer, which Robolectric sends without a status, and returns it so the test
     * gives the status the platform would.
     */
    private Intent runStartedServices() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (INSTALL_RESULT.equals(intent.getAction()) && !intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
                return intent;
            }
            runService(intent);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            final Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }
}
