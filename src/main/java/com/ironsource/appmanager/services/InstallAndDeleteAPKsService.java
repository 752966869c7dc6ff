package com.ironsource.appmanager.services;

import static com.ironsource.appmanager.logging.Logger.debug;
import static com.ironsource.appmanager.logging.Logger.error;
import static com.ironsource.appmanager.logging.Logger.logException;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.SparseArray;

import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.offers.APKOfferQueueManagerIntentService;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.DirectDownloadRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a downloaded APK through the platform's package installer and deletes the file. The
 * installer's answer comes back to this service; when it asks for the user's confirmation, the
 * installer's prompt is shown. On the final answer the offer is marked installed (and its install
 * shortcut added) or failed and the APK queue is released for its next item.
 */
public class InstallAndDeleteAPKsService extends IntentService {

    private static final String EXTRA_APK_PATH = "com.ironsource.appmanager.EXTRA_APK_PATH";
    private static final String EXTRA_DIRECT_DOWNLOAD_DB_ITEM = "com.ironsource.appmanager.EXTRA_DIRECT_DOWNLOAD_DB_ITEM";
    private static final String ACTION_INSTALL_RESULT = "com.ironsource.appmanager.ACTION_INSTALL_RESULT";

    public InstallAndDeleteAPKsService() {
        super(InstallAndDeleteAPKsService.class.getSimpleName());
    }

    public static void enqueue(Context context, String apkPath, DirectDownloadDBItem directDownloadDBItem) {
        final Intent intent = new Intent(context, InstallAndDeleteAPKsService.class);
        intent.putExtra(EXTRA_APK_PATH, apkPath);
        intent.putExtra(EXTRA_DIRECT_DOWNLOAD_DB_ITEM, directDownloadDBItem);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final DirectDownloadDBItem directDownloadDBItem = (DirectDownloadDBItem) intent.getSerializableExtra(EXTRA_DIRECT_DOWNLOAD_DB_ITEM);
        if (ACTION_INSTALL_RESULT.equals(intent.getAction())) {
            handleInstallResult(intent, directDownloadDBItem);
        } else {
            install(intent.getStringExtra(EXTRA_APK_PATH), directDownloadDBItem);
        }
    }

    private void install(String apkPath, DirectDownloadDBItem directDownloadDBItem) {
        debug("installing " + apkPath);
        final File apkFile = new File(apkPath);
        final PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
        final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(directDownloadDBItem.getPackageName());
        int sessionId = -1;
        PackageInstaller.Session session = null;
        try {
            sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = session.openWrite("base.apk", 0, apkFile.length())) {
                final byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
            }
            final Intent resultIntent = new Intent(this, InstallAndDeleteAPKsService.class)
                    .setAction(ACTION_INSTALL_RESULT)
                    .putExtra(EXTRA_DIRECT_DOWNLOAD_DB_ITEM, directDownloadDBItem);
            // Mutable: the installer adds its status to this intent.
            final PendingIntent statusReceiver = PendingIntent.getService(this, sessionId, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(statusReceiver.getIntentSender());
            session.close();
        } catch (IOException | RuntimeException e) {
            logException(e);
            if (session != null) {
                session.close();
            }
            if (sessionId != -1) {
                packageInstaller.abandonSession(sessionId);
            }
            finishOffer(directDownloadDBItem, false, "failed to write install session: " + e.getMessage());
        } finally {
            // The session holds its own copy of the APK.
            if (!apkFile.delete()) {
                error("could not delete " + apkPath);
            }
        }
    }

    private void handleInstallResult(Intent intent, DirectDownloadDBItem directDownloadDBItem) {
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        debug("install status " + status + " for " + directDownloadDBItem.getPackageName());
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer's own confirmation prompt; its outcome arrives here as another status.
            final Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(confirmIntent);
            return;
        }
        finishOffer(directDownloadDBItem, status == PackageInstaller.STATUS_SUCCESS,
                "install status " + status + ": " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }

    /**
     * Stores the outcome on the current row (the extra's copy may be older) and releases the queue.
     */
    private void finishOffer(DirectDownloadDBItem directDownloadDBItem, boolean installed, String failureReason) {
        final DirectDownloadRepository repository = DirectDownloadManager.getsInstance().getDirectDownloadRepository();
        final DirectDownloadDBItem storedItem = repository.get(directDownloadDBItem.getId());
        final DirectDownloadDBItem item = storedItem != null ? storedItem : directDownloadDBItem;

        final SparseArray<String> customDimensions = item.getCustomDimensionsBundle();
        if (installed) {
            item.setDownloadStatus(EDirectDownloadStatus.INSTALL_SUCCESS);
            // No shortcut was dropped for an APK offer before its install.
            AppHelpers.InstallShortcutFlow.createInstallShortcut(item, item.getPackageName(), false);
            AnalyticsTracker.getInstance().reportConversion("install - success", item.getPackageName(), item.getFeatureName(),
                    "apk", item.getCatalog(), item.isPreselected(), customDimensions);
        } else {
            item.setDownloadStatus(EDirectDownloadStatus.FAILED);
            customDimensions.put(15, failureReason);
            AnalyticsTracker.getInstance().reportConversion("install - fail", item.getPackageName(), item.getFeatureName(),
                    "apk", item.getCatalog(), item.isPreselected(), customDimensions);
        }
        repository.update(item);

        APKOfferQueueManagerIntentService.requestDownloadCheck(item);
    }
}
