package com.ironsource.aura.sdk.feature.delivery;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.feature.delivery.apk.ApkDeliveryIntentService;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.PlayDownloadDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.QueryHelper;
import com.ironsource.aura.sdk.log.ALog;

/**
 * A service for handling {@link Intent#ACTION_PACKAGE_ADDED} intent broadcasts: an APK being
 * installed by the delivery, or an app whose Play store page was opened, becomes INSTALL_SUCCESS.
 */
public class HandlePackageAddedIntentService extends IntentService {

    public HandlePackageAddedIntentService() {
        super(HandlePackageAddedIntentService.class.getSimpleName());
    }

    /**
     * The APK table is checked first. A package found there is never looked up in the Play table.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String pkg = intent.getStringExtra("com.ironsource.EXTRA_PACKAGE");
        ALog.INSTANCE.d(pkg + " was installed");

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

    public static void doStartService(Context context, String packageName) {
        Intent intent = new Intent(context, HandlePackageAddedIntentService.class);
        intent.putExtra("com.ironsource.EXTRA_PACKAGE", packageName);
        context.startService(intent);
    }

    private void handleApkItem(ApkDeliveryDBItem apkDBItem, String pkg) {
        if (apkDBItem.getStatus().equals(ApkDeliveryStatus.INSTALL_IN_PROGRESS)) {
            AnalyticsReportManager.getInstance().reportEventConversion(
                    "install - success",
                    pkg,
                    "apk",
                    apkDBItem.getCatalog(),
                    apkDBItem.isPreselected(),
                    null);

            apkDBItem.setStatus(ApkDeliveryStatus.INSTALL_SUCCESS);
            apkDBItem.save();
            // The install slot is free again: the delivery service goes on with the queue.
            startService(new Intent(this, ApkDeliveryIntentService.class));
        } else {
            ALog.INSTANCE.i(pkg + " was not installed by the APK delivery");
        }
    }

    private void handlePlayItem(PlayDownloadDBItem playDBItem, String pkg) {
        if (playDBItem.getStatus().equals(GooglePlayDeliveryStatus.REDIRECTED_TO_STORE)) {
            AnalyticsReportManager.getInstance().reportEventConversion(
                    "install - success",
                    pkg,
                    "play",
                    playDBItem.getCatalog(),
                    playDBItem.isPreselected(),
                    null);

            playDBItem.setStatus(GooglePlayDeliveryStatus.INSTALL_SUCCESS);
            playDBItem.save();
        } else {
            ALog.INSTANCE.i(pkg + " was not delivered through Google Play");
        }
    }
}
