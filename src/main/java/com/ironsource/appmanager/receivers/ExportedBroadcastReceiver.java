/*
 * Routes system broadcasts by action to handlers that validate the intent and then start the
 * matching service. Boot completion runs a fixed sequence of startup work, and a finished download
 * passes its download id on. Package-added, fully-removed and first-launch broadcasts pass on the
 * package name taken from the data URI. Intents that are null, have no action or carry an unlisted
 * action are ignored, and only one handler runs per broadcast.
 */
package com.ironsource.appmanager.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.APKOfferQueueManagerIntentService;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.services.DailyAppTasksIntentService;
import com.ironsource.appmanager.services.HandleAPKDownloadCompleteIntentService;
import com.ironsource.appmanager.services.HandleAppFirstLaunchIntentService;
import com.ironsource.appmanager.services.HandlePackageAddedIntentService;
import com.ironsource.appmanager.services.HandlePackageFullyRemovedIntentService;
import com.ironsource.appmanager.services.PrepareAppService;

/**
 * Dispatches the received system broadcasts to the matching intent services.
 */
public class ExportedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            Logger.debug("action: " + action);
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                handleBootCompleted(context);
            } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                handleDownloadComplete(context, intent);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                handlePackageAdded(context, intent);
            } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                handlePackageFullyRemoved(context, intent);
            } else if (Intent.ACTION_PACKAGE_FIRST_LAUNCH.equals(action)) {
                handleFirstLaunch(context, intent);
            }

        }
    }

    private void handleFirstLaunch(Context context, Intent intent) {
        String packageName = intent.getData().getSchemeSpecificPart();
        Logger.debug("package launch detected. package name: " + packageName);
        if (TextUtils.isEmpty(packageName)) {
            Logger.logException(new IllegalArgumentException("intent.getData()." +
                    "getSchemeSpecificPart() should never be empty in this broadcast"));
            return;
        }

        if (packageName.equals(context.getPackageName())) {
            return; //should not trigger this service on App Manager package name launches.
        }

        HandleAppFirstLaunchIntentService.start(context, packageName);
    }

    private void handleBootCompleted(Context context) {
        Logger.logCall();

        // Startup runs in this order: the preparation service starts, the post-OOBE flow is
        // resumed, the APK offer queue is checked, and the daily tasks alarm is scheduled.
        PrepareAppService.start(context);

        PostOOBEFlowRegistry.getInstance().onPostOOBEResumed();

        APKOfferQueueManagerIntentService.startQueueCheck();

        DailyAppTasksIntentService.scheduleAlarm();
    }

    private void handleDownloadComplete(Context context, Intent intent) {
        // Download manager done downloading an APK, so hand it over to the APK install flow

        Logger.debug("EAPKDownloadStatus: " + EDirectDownloadStatus.DOWNLOAD_COMPLETE.getId());

        // -1 marks a missing download id extra; broadcasts without one are dropped.
        final long enqueueId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (enqueueId == -1) {
            Logger.debug("enqueueId could not be retrieved");
            return;
        }

        Logger.debug("enqueueId:" + enqueueId);
        HandleAPKDownloadCompleteIntentService.start(context, enqueueId);
    }

    private void handlePackageFullyRemoved(Context context, Intent intent) {
        Logger.logCall();
        // A missing data URI is tolerated here: getPackageFromIntent returns null and the empty
        // check stops the handler before any service starts.
        String appPackage = getPackageFromIntent(intent);
        if (TextUtils.isEmpty(appPackage)) {
            Logger.error("appPackage extracted from DataURI cannot be null or empty");
            return;
        }

        HandlePackageFullyRemovedIntentService.start(context, appPackage);
    }

    /**
     * Returns null when the intent has no data URI. Otherwise it returns the scheme-specific part,
     * for example "com.example.app" from "package:com.example.app".
     */
    private String getPackageFromIntent(Intent intent) {
        String packageName = null;
        Uri data = intent.getData();
        if (data != null) {
            packageName = data.getSchemeSpecificPart();
        }
        return packageName;
    }

    /**
     * Like handlePackageFullyRemoved, an empty or missing package name is logged as an error and
     * no service starts.
     */
    private void handlePackageAdded(Context context, Intent intent) {
        Logger.logCall();
        String appPackage = getPackageFromIntent(intent);
        if (TextUtils.isEmpty(appPackage)) {
            Logger.error("appPackage extracted from DataURI cannot be null or empty");
            return;
        }

        HandlePackageAddedIntentService.start(context, appPackage);
    }
}
