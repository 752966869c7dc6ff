/*
 * Handles the removal of one package on the IntentService worker thread. It looks the package up
 * in the APK delivery table first and, only if it is not found there, in the Play download table.
 * If the matching record shows the app as installed or launched, it reports an "uninstall"
 * conversion tagged "apk" or "play" and saves the record with status UNINSTALL; any other outcome
 * is only logged. doStartService is the entry point: it puts the package name into the same extra
 * that onHandleIntent reads.
 */
package com.ironsource.aura.sdk.feature.delivery;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.PlayDownloadDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.QueryHelper;
import com.ironsource.aura.sdk.log.ALog;

/**
 * A service for handling {@link Intent#ACTION_PACKAGE_FULLY_REMOVED} intent broadcasts
 */
public class HandlePackageFullyRemovedIntentService extends IntentService {

    /**
     * The name given to super is used to name the IntentService worker thread.
     */
    public HandlePackageFullyRemovedIntentService() {
        super(HandlePackageFullyRemovedIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The key must match the one written in doStartService; a missing extra gives null, which
        // is then passed on to both table lookups.
        String pkg = intent.getStringExtra("com.ironsource.EXTRA_PACKAGE");
        ALog.INSTANCE.d(pkg + " was uninstalled");

        // The APK table wins: a package that has rows in both tables is handled only as an APK
        // delivery.
        ApkDeliveryDBItem apkDBItem = QueryHelper.getItemByPackageName(ApkDeliveryDBItem.class, pkg);
        if (apkDBItem != null) {
            handleApkItem(apkDBItem, pkg);
        } else {
            PlayDownloadDBItem playDBItem = QueryHelper.getItemByPackageName(PlayDownloadDBItem.class, pkg);
            if (playDBItem != null) {
                handlePlayItem(playDBItem, pkg);
            } else {
                ALog.INSTANCE.i(pkg + " does not exist in the DB");
            }
        }
    }

    /**
     * Queues one removal for background handling; repeated calls run one after another on the
     * single IntentService worker.
     */
    public static void doStartService(Context context, String packageName) {
        Intent intent = new Intent(context, HandlePackageFullyRemovedIntentService.class);
        intent.putExtra("com.ironsource.EXTRA_PACKAGE", packageName);
        context.startService(intent);
    }

    private void handleApkItem(ApkDeliveryDBItem apkDBItem, String pkg) {
        final ApkDeliveryStatus currStatus = apkDBItem.getStatus();
        // Only INSTALL_SUCCESS or LAUNCHED count as installed through this flow; any other status
        // leaves the record unchanged and reports nothing.
        if (currStatus.equals(ApkDeliveryStatus.INSTALL_SUCCESS) || currStatus.equals(ApkDeliveryStatus.LAUNCHED)) {
            //was previously installed by apk
            // update DB to Uninstalled
            AnalyticsReportManager.getInstance().reportEventConversion(
                    "uninstall",
                    pkg,
                    "apk",
                    apkDBItem.getCatalog(),
                    apkDBItem.isPreselected(),
                    null);

            // Once UNINSTALL is saved, a later removal broadcast for the same package falls into
            // the else branch, so the conversion is reported only once.
            apkDBItem.setStatus(ApkDeliveryStatus.UNINSTALL);
            apkDBItem.save();

        } else {
            ALog.INSTANCE.i(pkg + " was not installed by AppManager");
        }
    }

    private void handlePlayItem(PlayDownloadDBItem playDBItem, String pkg) {
        final GooglePlayDeliveryStatus currentStatus = playDBItem.getStatus();
        // Same rule as for APK items: only an installed or launched Play record produces an
        // uninstall conversion.
        if (currentStatus.equals(GooglePlayDeliveryStatus.INSTALL_SUCCESS)
                || currentStatus.equals(GooglePlayDeliveryStatus.LAUNCHED)) {
            //was previously installed by play
            // update DB to Uninstalled
            AnalyticsReportManager.getInstance().reportEventConversion(
                    "uninstall",
                    pkg,
                    "play",
                    playDBItem.getCatalog(),
                    playDBItem.isPreselected(),
                    null);

            playDBItem.setStatus(GooglePlayDeliveryStatus.UNINSTALL);
            playDBItem.save();

        } else {
            ALog.INSTANCE.i(pkg + " was not installed by AppManager");
        }
    }
}
