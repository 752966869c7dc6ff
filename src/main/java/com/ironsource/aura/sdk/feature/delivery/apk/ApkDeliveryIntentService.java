package com.ironsource.aura.sdk.feature.delivery.apk;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import com.ironsource.aura.sdk.analytics.AnalyticsConsts;
import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryStatus;
import com.ironsource.aura.sdk.feature.delivery.apk.security.OnVerifyApkSignatureListener;
import com.ironsource.aura.sdk.feature.delivery.apk.security.SecurityHelper;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.QueryHelper;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Works the APK delivery queue, one item at a time: download through the DownloadManager, verify the
 * APK's signature, install. Each start moves the item in progress on, or starts the next queued
 * item when none is in progress. Started on enqueue, at boot, by ApkDeliveryJobService, on
 * DOWNLOAD_COMPLETE, after verification, by the installer's status and after the package is added.
 */
public class ApkDeliveryIntentService extends IntentService {

    /**
     * A failed download, verification or install is queued again until it has failed this often.
     */
    static final int MAX_RETRIES = 3;

    private static final String EXTRA_VERIFIED_APK_PATH = "com.ironsource.aura.EXTRA_VERIFIED_APK_PATH";

    /**
     * A verification runs in this process; a VERIFICATION_IN_PROGRESS row without one was cut off
     * and is verified again.
     */
    private static volatile boolean verifying;

    public ApkDeliveryIntentService() {
        super(ApkDeliveryIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ApkDeliveryDBItem item = QueryHelper.getApkDeliveryInProgress();
        if (item == null) {
            startNextDelivery();
            return;
        }
        ALog.INSTANCE.d("Delivery in progress: " + item);
        switch (item.getStatus()) {
            case IN_DOWNLOAD_MANAGER:
                checkDownload(item);
                break;
            case VERIFICATION_IN_PROGRESS:
                String verifiedPath = intent != null ? intent.getStringExtra(EXTRA_VERIFIED_APK_PATH) : null;
                if (verifiedPath != null) {
                    install(item, verifiedPath);
                } else if (!verifying) {
                    checkDownload(item);
                }
                break;
            case INSTALL_IN_PROGRESS:
                if (intent != null && intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
                    handleInstallStatus(item, intent);
                }
                break;
            default:
                break;
        }
    }

    private void startNextDelivery() {
        ApkDeliveryDBItem item = QueryHelper.dequeueApkDeliveryItem();
        if (item == null) {
            ALog.INSTANCE.d("APK delivery queue is empty");
            return;
        }
        if (item.getOfferExecutionTtl() > 0 && System.currentTimeMillis() - item.getCreatedAt() > item.getOfferExecutionTtl()) {
            item.setStatus(ApkDeliveryStatus.FAILED);
            item.save();
            reportConversion(item, "download - fail", "execution TTL expired");
            startNextDelivery();
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.getDeliveryUrl()));
        if (item.getTitle() != null) {
            request.setTitle(item.getTitle());
        }
        int networkTypes = DownloadManager.Request.NETWORK_WIFI;
        if (item.isAllowedOverMobileData()) {
            networkTypes |= DownloadManager.Request.NETWORK_MOBILE;
        }
        request.setAllowedNetworkTypes(networkTypes);
        request.setAllowedOverRoaming(item.isAllowedOverRoaming());
        if (item.isSilent()) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        }
        request.setDestinationInExternalFilesDir(this, null, item.getPackageName() + ".apk");

        // DOWNLOAD_COMPLETE brings the service back; the receiver disables itself after one.
        Utils.enableComponent(this, DeliveryDownloadCompletedBroadcastReceiver.class);
        DownloadManagerHelper.startDownload(this, request, item);
        reportConversion(item, "download - triggered", null);
    }

    private void checkDownload(ApkDeliveryDBItem item) {
        ApkDeliveryDownloadStatus downloadStatus = DownloadManagerHelper.queryDownloadStatus(this, item.getRequestDownloadEnqueueId());
        if (downloadStatus == null) {
            return;
        }
        ALog.INSTANCE.d("Download of " + item.getPackageName() + ": " + downloadStatus.getStatusString());
        switch (downloadStatus.status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                verify(item, downloadStatus.localPath);
                break;
            case DownloadManager.STATUS_FAILED:
            case ApkDeliveryDownloadStatus.STATUS_CANCELLED:
                retryOrFail(item, "download - fail", downloadStatus.getStatusString() + " (reason " + downloadStatus.reason + ")");
                break;
            default:
                Utils.enableComponent(this, DeliveryDownloadCompletedBroadcastReceiver.class);
                break;
        }
    }

    private void verify(final ApkDeliveryDBItem item, final String path) {
        verifying = true;
        item.setStatus(ApkDeliveryStatus.VERIFICATION_IN_PROGRESS);
        item.save();
        final Context appContext = getApplicationContext();
        SecurityHelper.verifyApkSignatureAsync(appContext, path, item, new OnVerifyApkSignatureListener() {
            @Override
            public void onVerificationSuccessful() {
                verifying = false;
                appContext.startService(new Intent(appContext, ApkDeliveryIntentService.class)
                        .putExtra(EXTRA_VERIFIED_APK_PATH, path));
            }

            @Override
            public void onVerificationFailed(Exception e) {
                verifying = false;
                ApkDeliveryIntentService.retryOrFail(appContext, item, "verification - fail", "signature mismatch" + (e != null ? ": " + e : ""));
                appContext.startService(new Intent(appContext, ApkDeliveryIntentService.class));
            }
        });
    }

    private void install(ApkDeliveryDBItem item, String path) {
        item.setStatus(ApkDeliveryStatus.INSTALL_IN_PROGRESS);
        item.save();
        reportConversion(item, "install - triggered", null);
        if (!Utils.isAtLeastAPIVersion(Build.VERSION_CODES.LOLLIPOP)) {
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE, Uri.fromFile(new File(path)));
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);
            return;
        }
        // The installer reports its status back to this service.
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(item.getPackageName());
            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            try (InputStream in = new FileInputStream(path);
                 OutputStream out = session.openWrite(item.getPackageName() + ".apk", 0, new File(path).length())) {
                byte[] buffer = new byte[32768];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
            }
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent statusIntent = PendingIntent.getService(this, sessionId,
                    new Intent(this, ApkDeliveryIntentService.class), flags | PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(statusIntent.getIntentSender());
            session.close();
        } catch (IOException | RuntimeException e) {
            retryOrFail(item, "install - fail", e.toString());
        }
    }

    /**
     * Success is handled when the package is added (HandlePackageAddedIntentService).
     */
    private void handleInstallStatus(ApkDeliveryDBItem item, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmIntent != null) {
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(confirmIntent);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            retryOrFail(item, "install - fail", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    private void retryOrFail(ApkDeliveryDBItem item, String conversion, String reason) {
        retryOrFail(this, item, conversion, reason);
        startNextDelivery();
    }

    private static void retryOrFail(Context context, ApkDeliveryDBItem item, String conversion, String reason) {
        ALog.INSTANCE.e(conversion + " for " + item.getPackageName() + ": " + reason);
        DownloadManagerHelper.removeFromDownloadManager(context, item);
        item.incrementRetryCounter();
        item.setStatus(item.getRetryCounter() < MAX_RETRIES ? ApkDeliveryStatus.QUEUED : ApkDeliveryStatus.FAILED);
        item.save();
        reportConversion(item, conversion, reason);
    }

    private static void reportConversion(ApkDeliveryDBItem item, String conversion, String reason) {
        SparseArray<String> customDimensions = new SparseArray<>();
        customDimensions.put(AnalyticsConsts.CUSTOM_DIMENSION_HIT_URL, item.getDeliveryUrl());
        if (reason != null) {
            customDimensions.put(AnalyticsConsts.CUSTOM_DIMENSION_HIT_REASON, reason);
        }
        AnalyticsReportManager.getInstance().reportEventConversion(conversion, item.getPackageName(), "apk",
                item.getCatalog(), item.isPreselected(), customDimensions);
    }
}
