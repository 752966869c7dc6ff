/*
 * Receives system broadcasts for boot, package added, package fully removed and package first
 * launch, and passes each to a background service. Boot starts ApkDeliveryIntentService; the
 * package events send the package name, taken from the intent's data URI, to a separate
 * IntentService for each event. After any non-null intent, whatever its action, it also checks
 * Play-delivered apps still marked INSTALL_SUCCESS. It queries their package stats through
 * PackageManager's hidden getPackageSizeInfo, called by reflection. PackageStatsObserver marks an
 * app LAUNCHED once its cache size is non-zero.
 */
package com.ironsource.aura.sdk.feature.delivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.feature.delivery.apk.ApkDeliveryIntentService;
import com.ironsource.aura.sdk.feature.delivery.database.PlayDownloadDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.QueryHelper;
import com.ironsource.aura.sdk.log.ALog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * This BroadcastReceiver handles all system broadcasts needed for the delivery module
 */
public class TrackPackagesBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Logged before the action is checked; the package part is null for broadcasts without
            // a data URI, such as boot.
            ALog.INSTANCE.d("got " + action + " with package: " + getPackageNameFromIntent(intent));

            // An empty action skips the switch, but the launch check below still runs.
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case Intent.ACTION_BOOT_COMPLETED:
                        ALog.INSTANCE.d("Starting delivery service...");
                        context.startService(new Intent(context, ApkDeliveryIntentService.class));
                        break;

                    case Intent.ACTION_PACKAGE_ADDED:
                        handlePackageAdded(context, intent);
                        break;

                    case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                        handlePackageFullyRemoved(context, intent);
                        break;

                    case Intent.ACTION_PACKAGE_FIRST_LAUNCH:
                        handleFirstLaunch(context, intent);
                        break;

                    default:
                        ALog.INSTANCE.e("Got unsupported action: " + action);
                        break;
                }
            }

            // Runs on every received broadcast, so launch detection happens whenever any of these
            // events arrives.
            checkLaunchedPlayApps(context);
        }
    }

    private void handlePackageAdded(Context context, Intent intent) {
        String packageName = getPackageNameFromIntent(intent);
        if (packageName != null) {
            HandlePackageAddedIntentService.doStartService(context, packageName);
        } else {
            ALog.INSTANCE.e("Failed to get package name from intent");
        }
    }

    private void handlePackageFullyRemoved(Context context, Intent intent) {
        String packageName = getPackageNameFromIntent(intent);
        if (packageName != null) {
            HandlePackageFullyRemovedIntentService.doStartService(context, packageName);
        } else {
            ALog.INSTANCE.e("Failed to get package name from intent");
        }
    }

    private void handleFirstLaunch(Context context, Intent intent) {
        String packageName = getPackageNameFromIntent(intent);
        if (packageName != null) {
            // A first-launch broadcast for this app's own package is ignored.
            if (!packageName.equals(context.getPackageName())) {
                HandleAppFirstLaunchIntentService.doStartService(context, packageName);
            } else {
                ALog.INSTANCE.d("Ignoring self update intent of first launch broadcast");
            }
        } else {
            ALog.INSTANCE.logException(new IllegalArgumentException("intent.getData().getSchemeSpecificPart() should never be empty in this broadcast"));
        }
    }

    /**
     * Package broadcasts carry a URI like "package:<name>", whose scheme-specific part is the
     * name. An empty name becomes null, so callers only need a null test.
     */
    private String getPackageNameFromIntent(Intent intent) {
        String packageName = null;
        if (intent.getData() != null) {
            packageName = intent.getData().getSchemeSpecificPart();
        }

        return !TextUtils.isEmpty(packageName) ? packageName : null;
    }

    private void checkLaunchedPlayApps(Context context) {
        List<PlayDownloadDBItem> googlePlayDownloadDBItems = QueryHelper.getItemsByDownloadStatus(PlayDownloadDBItem.class, GooglePlayDeliveryStatus.INSTALL_SUCCESS);
        if (!googlePlayDownloadDBItems.isEmpty()) {
            ALog.INSTANCE.d("Iterating over " + googlePlayDownloadDBItems.size() + " installed Google Play apps checking if launched...");
            for (PlayDownloadDBItem itemToCheckIfLaunched : googlePlayDownloadDBItems) {
                // Any exception, whether from lookup, access or invocation, is printed and the
                // loop moves on to the next item.
                try {
                    PackageManager pm = context.getPackageManager();
                    // getPackageSizeInfo is not public API, so it is looked up by reflection on
                    // the runtime PackageManager class.
                    Method getPackageSizeInfo = pm.getClass().getMethod(
                            "getPackageSizeInfo", String.class, IPackageStatsObserver.class);

                    // The stats arrive later in the observer's callback, not in this loop.
                    getPackageSizeInfo.invoke(pm, itemToCheckIfLaunched.getPackageName(), new PackageStatsObserver(context));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ALog.INSTANCE.d("No google play offer installs detected on device");
        }
    }

    /**
     * Listener for processing package stats
     */
    private static class PackageStatsObserver extends IPackageStatsObserver.Stub {

        private Context context;

        public PackageStatsObserver(Context context) {
            this.context = context;
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
            // A null result is reported as an analytics error, and the database is left unchanged.
            if (pStats == null) {
                AnalyticsReportManager.getInstance().reportEventError(
                        new AnalyticsReportManager.EventError(
                                context,
                                "failed to check app launch",
                                "got null packageStats"));
            } else if (pStats.cacheSize == 0) {
                // an empty cache means the app was never launched
                ALog.INSTANCE.i(pStats.packageName + " was NOT launched yet");
            } else {
                ALog.INSTANCE.d("Detected " + pStats.packageName + " was launched. Updating DB item.");
                // The record is looked up again by package name, because the observer only
                // receives the stats.
                final PlayDownloadDBItem itemToCheckIfLaunched = QueryHelper.getItemByPackageName(PlayDownloadDBItem.class, pStats.packageName);
                AnalyticsReportManager.getInstance().reportEventConversion(
                        "launch",
                        pStats.packageName,
                        "play",
                        itemToCheckIfLaunched.getCatalog(),
                        itemToCheckIfLaunched.isPreselected(),
                        null);

                // After LAUNCHED is saved, the app no longer matches the INSTALL_SUCCESS query, so
                // later broadcasts stop checking it; the removal service still treats LAUNCHED as
                // installed.
                itemToCheckIfLaunched.setStatus(GooglePlayDeliveryStatus.LAUNCHED);
                itemToCheckIfLaunched.save();
            }
        }
    }
}
