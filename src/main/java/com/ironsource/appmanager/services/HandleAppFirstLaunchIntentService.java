/*
 * Handles the first launch of a package installed through a direct APK offer. onHandleIntent finds
 * the offer's DirectDownloadDBItem by package name and sends a launch tracking event when a
 * tracking URL is stored. When the feeds configuration enables it, it also sends an install
 * referrer broadcast through sendReferrerBroadcast. It then reports a launch conversion, stores
 * LAUNCHED and may add a shortcut. A request with no package name, or one that matches no stored
 * item, ends after logging and reports nothing.
 */
package com.ironsource.appmanager.services;

import static com.ironsource.appmanager.logging.Logger.debug;
import static com.ironsource.appmanager.logging.Logger.logException;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.oobe.OobeSettings.ConfigKeys;
import com.ironsource.appmanager.offers.OffersTracker;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.analytics.AnalyticsTracker;

/**
 * Handles first launch of a package installed by this app
 */
public class HandleAppFirstLaunchIntentService extends IntentService {
    /**
     * Extra key for the launched package name; start writes it and onHandleIntent reads it.
     */
    private static final String EXTRA_PACKAGE_NAME =
            "com.ironsource.appmanager.services.extra.PACKAGE_NAME";

    public HandleAppFirstLaunchIntentService() {
        super(HandleAppFirstLaunchIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends handling without logging anything.
        if (intent == null) {
            return;
        }
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        if (TextUtils.isEmpty(packageName)) {
            logException(new IllegalArgumentException("packageName is empty. (" + packageName + ")"));
            return;
        }
        // Runs on the IntentService worker thread. A package with no stored item is logged as an
        // exception, and nothing is tracked, reported or saved.
        DirectDownloadDBItem directDownloadDBItem = DirectDownloadManager.getsInstance().getDirectDownloadRepository().getDirectDownloadDBItemByPackageNameBlocking(packageName);
        if (directDownloadDBItem == null) {
            logException(new IllegalStateException("directDownloadDBItem is null."));
            return;
        }

        //handle tracking
        String trackingURL = directDownloadDBItem.getTrackingURL();
        // The tracking event is sent only for a non-empty URL. The referrer broadcast and the
        // analytics below run either way.
        boolean trackingURLexist = !TextUtils.isEmpty(trackingURL);
        if (trackingURLexist) {
            OffersTracker.sendTrackingEvent(packageName, trackingURL, "launch");
        }

        // Send referrer broadcast if enabled
        sendReferrerBroadcast(packageName, directDownloadDBItem);

        //report to analytics
        AnalyticsTracker.getInstance().reportConversion("launch", packageName, directDownloadDBItem.getFeatureName(),
                "apk", directDownloadDBItem.getCatalog(),directDownloadDBItem.isPreselected(), directDownloadDBItem.getCustomDimensionsBundle());

        //save to DB according to results
        directDownloadDBItem.setDownloadStatus(EDirectDownloadStatus.LAUNCHED);
        // LAUNCHED is one of the two statuses for which HandlePackageFullyRemovedIntentService
        // later reports an uninstall.
        DirectDownloadManager.getsInstance().getDirectDownloadRepository().update(directDownloadDBItem);

        AppHelpers.PackageShortcutFlow.addShortcutIfEnabled(directDownloadDBItem);
    }

    /**
     * Starts handling for the given package. An empty or missing name is rejected in
     * onHandleIntent.
     */
    public static void start(Context context, String packageName) {
        Intent intent = new Intent(context, HandleAppFirstLaunchIntentService.class);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        context.startService(intent);
    }

    /**
     * Send a referrer broadcast to the new app, if the corresponding feature
     * is enabled and a non-empty referrer is available.
     *
     * @param packageName Package name of the newly opened app
     */
    private void sendReferrerBroadcast(String packageName, DirectDownloadDBItem dbItem) {
        if (TextUtils.isEmpty(packageName)) {
            logException(new IllegalArgumentException("packageName is empty. (" + packageName + ")"));
            return;
        }
        // A Boolean read from the feeds configuration and unboxed in the check below.
        Boolean isSendReferrerBroadcastEnabled = APEAPIManager.INSTANCE.getFeeds().get(ConfigKeys.SEND_REFERRER_BROADCAST_ENABLED);
        debug("sendReferrerBroadcastEnabled: " + isSendReferrerBroadcastEnabled);
        // When the feature is disabled, the method returns without any analytics report, unlike
        // the empty-referrer case below.
        if (!isSendReferrerBroadcastEnabled) {
            return;
        }
        String referrer = dbItem.getReferrer();
        // A missing referrer is reported as its own conversion, so analytics can separate it from
        // a referrer that was broadcast.
        if (TextUtils.isEmpty(referrer)) {
            AnalyticsTracker.getInstance().reportConversion("referrer - not found",
                    packageName, dbItem.getFeatureName(), "apk", dbItem.getCatalog(), dbItem.isPreselected(), dbItem.getCustomDimensionsBundle());
            debug(String.format("package: %s - referrer is empty", packageName));
            return;
        }
        // The Play install-referrer broadcast action; the receiving app reads the referrer string
        // from the "referrer" extra.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // Adding package name here makes the Intent explicit
        intent.setPackage(packageName);
        intent.putExtra("referrer", referrer);
        // only the new app will get the broadcast
        sendBroadcast(intent);
        debug(String.format("package: %s - referrer: %s", packageName, referrer));
        // Reported after sendBroadcast returns. sendBroadcast only queues delivery and does not
        // confirm that the app received the broadcast.
        AnalyticsTracker.getInstance().reportConversion("referrer - broadcast", packageName, dbItem.getFeatureName(),
                "apk", dbItem.getCatalog(), dbItem.isPreselected(), dbItem.getCustomDimensionsBundle());
    }
}
