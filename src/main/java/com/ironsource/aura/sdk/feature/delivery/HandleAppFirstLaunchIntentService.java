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
 * A service for handling {@link Intent#ACTION_PACKAGE_FIRST_LAUNCH} intent broadcasts: a delivered
 * app that was installed becomes LAUNCHED.
 */
public class HandleAppFirstLaunchIntentService extends IntentService {

    public HandleAppFirstLaunchIntentService() {
        super(HandleAppFirstLaunchIntentService.class.getSimpleName());
    }

    /**
     * The APK table is checked first. A package found there is never looked up in the Play table.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String pkg = intent.getStringExtra("com.ironsource.EXTRA_PACKAGE");
        ALog.INSTANCE.d(pkg + " was launched for the first time");

        ApkDeliveryDBItem apkDBItem = QueryHelper.getItemByPackageName(ApkDeliveryDBItem.class, pkg);
        if (apkDBItem != null) {
            if (apkDBItem.getStatus().equals(ApkDeliveryStatus.INSTALL_SUCCESS)) {
                reportLaunch(pkg, "apk", apkDBItem.getCatalog(), apkDBItem.isPreselected());
                apkDBItem.setStatus(ApkDeliveryStatus.LAUNCHED);
                apkDBItem.save();
            }
        } else {
            PlayDownloadDBItem playDBItem = QueryHelper.getItemByPackageName(PlayDownloadDBItem.class, pkg);
            if (playDBItem != null) {
                if (playDBItem.getStatus().equals(GooglePlayDeliveryStatus.INSTALL_SUCCESS)) {
                    reportLaunch(pkg, "play", playDBItem.getCatalog(), playDBItem.isPreselected());
                    playDBItem.setStatus(GooglePlayDeliveryStatus.LAUNCHED);
                    playDBItem.save();
                }
            } else {
                ALog.INSTANCE.i(pkg + " does not exist in the DB");
            }
        }
    }

    public static void doStartService(Context context, String packageName) {
        Intent intent = new Intent(context, HandleAppFirstLaunchIntentService.class);
        intent.putExtra("com.ironsource.EXTRA_PACKAGE", packageName);
        context.startService(intent);
    }

    private static void reportLaunch(String pkg, String installType, String catalog, boolean preselected) {
        AnalyticsReportManager.getInstance().reportEventConversion("launch", pkg, installType, catalog, preselected, null);
    }
}
