package com.ironsource.appmanager.offers;

import static com.ironsource.appmanager.app.StartHost.runStartedServices;
import static com.ironsource.appmanager.offers.OffersTestSupport.details;
import static com.ironsource.appmanager.offers.OffersTestSupport.finishDownload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.app.StubServerTest;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.DirectDownloadRepository;
import com.ironsource.appmanager.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The APK queue's rules (one download at a time, expiry, retries), with the services run as Android
 * delivers them and the download rows as Robolectric's DownloadManager reports them.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkOfferQueueTest extends StubServerTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private DownloadManager downloadManager;
    private DirectDownloadRepository directRepository;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartHost.await(StartHost::prepared);
        directRepository = DirectDownloadManager.getsInstance().getDirectDownloadRepository();
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void queueRunsOneDownloadAtATimeAndStartsTheNextWhenOneEnds() {
        APKOfferQueueManagerIntentService.startAddDownload(details(server, "com.example.first"), new OfferExtras());
        APKOfferQueueManagerIntentService.startAddDownload(details(server, "com.example.second"), new OfferExtras());
        runStartedServices(app);
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        final DirectDownloadDBItem first = onlyItem("com.example.first");
        assertEquals(EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS, first.getDownloadStatus());
        assertEquals(EDirectDownloadStatus.PENDING_DOWNLOAD, onlyItem("com.example.second").getDownloadStatus());

        // A failure the queue does not retry ends the first and frees the slot.
        finishDownload(app, first.getRequestDownloadEnqueueId(), DownloadManager.STATUS_FAILED);
        runStartedServices(app);
        assertEquals(EDirectDownloadStatus.FAILED, onlyItem("com.example.first").getDownloadStatus());
        assertEquals(EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS, onlyItem("com.example.second").getDownloadStatus());
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void expiredOfferKeepsTheSlotWhileItsDownloadRunsAndFreesItOnceDownloaded() {
        APKOfferQueueManagerIntentService.startAddDownload(details(server, "com.example.first"), new OfferExtras());
        APKOfferQueueManagerIntentService.startAddDownload(details(server, "com.example.second"), new OfferExtras());
        runStartedServices(app);
        DirectDownloadDBItem first = onlyItem("com.example.first");
        shadowOf(shadowOf(downloadManager).getRequest(first.getRequestDownloadEnqueueId())).setStatus(DownloadManager.STATUS_RUNNING);

        age("com.example.first", DAY + 60_000L);
        APKOfferQueueManagerIntentService.startQueueCheck();
        runStartedServices(app);
        assertEquals(EDirectDownloadStatus.PENDING_DOWNLOAD, onlyItem("com.example.second").getDownloadStatus());

        // Downloaded, but the install never confirmed within the TTL.
        first = onlyItem("com.example.first");
        first.setDownloadStatus(EDirectDownloadStatus.DOWNLOAD_COMPLETE);
        directRepository.update(first);
        age("com.example.first", DAY - 60_000L);
        APKOfferQueueManagerIntentService.startQueueCheck();
        runStartedServices(app);
        assertEquals(EDirectDownloadStatus.PENDING_DOWNLOAD, onlyItem("com.example.second").getDownloadStatus());

        age("com.example.first", DAY + 60_000L);
        APKOfferQueueManagerIntentService.startQueueCheck();
        runStartedServices(app);
        assertNull(shadowOf(downloadManager).getRequest(first.getRequestDownloadEnqueueId()));
        assertEquals(EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS, onlyItem("com.example.second").getDownloadStatus());
    }

    @Test
    @Config(shadows = ReasonDownloadManager.class)
    public void failedDownloadIsRetriedForTheNamedReasonsUpToTheConfiguredMaximum() {
        APKOfferQueueManagerIntentService.startAddDownload(details(server, "com.example.retried"), new OfferExtras());
        runStartedServices(app);
        ReasonDownloadManager.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        for (int failures = 0; failures <= 3; failures++) {
            final DirectDownloadDBItem item = onlyItem("com.example.retried");
            assertEquals(EDirectDownloadStatus.DOWNLOAD_IN_PROGRESS, item.getDownloadStatus());
            assertEquals(failures, item.getRetryCounter());
            finishDownload(app, item.getRequestDownloadEnqueueId(), DownloadManager.STATUS_FAILED);
            runStartedServices(app);
        }
        assertEquals(EDirectDownloadStatus.FAILED, onlyItem("com.example.retried").getDownloadStatus());

        ReasonDownloadManager.reason = DownloadManager.ERROR_INSUFFICIENT_SPACE;
        APKOfferQueueManagerIntentService.startAddDownload(details(server, "com.example.full"), new OfferExtras());
        runStartedServices(app);
        finishDownload(app, onlyItem("com.example.full").getRequestDownloadEnqueueId(), DownloadManager.STATUS_FAILED);
        runStartedServices(app);
        assertEquals(EDirectDownloadStatus.FAILED, onlyItem("com.example.full").getDownloadStatus());
        assertEquals(0, onlyItem("com.example.full").getRetryCounter());
    }

    @Test
    public void queueCheckWithTheDownloadManagerDisabledFreesTheSlotOfARemovedItemAndHandlesTheNext() {
        APKOfferQueueManagerIntentService.startAddDownload(details(server, "com.example.first"), new OfferExtras());
        runStartedServices(app);
        directRepository.delete(onlyItem("com.example.first"));
        app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        APKOfferQueueManagerIntentService.startAddDownload(details(server, "com.example.second"), new OfferExtras());
        runStartedServices(app);
        assertEquals(EDirectDownloadStatus.PENDING_DOWNLOAD, onlyItem("com.example.second").getDownloadStatus());

        APKOfferQueueManagerIntentService.startQueueCheck();
        runStartedServices(app);
        assertEquals(EDirectDownloadStatus.FAILED, onlyItem("com.example.second").getDownloadStatus());
        assertEquals(-1L, Prefs.getInstance().getLong("com.ironsource.appmanager.KEY_CURRENT_EXECUTING_OFFER", 0L));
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

    private DirectDownloadDBItem onlyItem(String packageName) {
        return directRepository.getDirectDownloadDBItemByPackageNameBlocking(packageName);
    }

    /** Sets the item's last change that long ago, as the clock would after waiting. */
    private void age(String packageName, long millis) {
        ORMliteDatabaseManager.getInstance().getHelper().getWritableDatabase().execSQL(
                "UPDATE DirectDownload SET last_modified = ? WHERE package_name = ?",
                new Object[] {System.currentTimeMillis() - millis, packageName});
    }
}
