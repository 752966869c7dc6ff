/*
 * Shows a one-time notification promoting an installed app from the "mc" catalog and launches that
 * app when the notification is tapped. startPromotionCheck checks a config flag and the time since
 * the last promotion, then starts this service with the show action. onHandleIntent dispatches on
 * the action extra. The show path picks an offer with findOfferToPromote and posts a notification
 * whose tap intent re-enters this service with the launch action and the package name. Two Prefs
 * entries tie the paths together: the list of promoted packages and the timestamp of the last
 * shown notification.
 */
package com.ironsource.appmanager.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.internal.util.PackageUtils;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings.ConfigKeys;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;

import java.util.ArrayList;
import java.util.List;

public class PromoteOfferLaunchNotificationIntentService extends IntentService {
    /**
     * A fixed id means each new promotion replaces the previous notification instead of stacking
     * beside it.
     */
    private static final int OFFER_PROMOTION_NOTIFICATION_ID = 0x2;

    public PromoteOfferLaunchNotificationIntentService() {
        super(PromoteOfferLaunchNotificationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the two action strings below do any work; any other value passes through the switch
        // untouched.
        String actionType = intent.getStringExtra("com.ironsource.appmanager.EXTRA_ACTION_TYPE");

        Logger.debug("Action: " + actionType);

        // IntentService runs this on its worker thread, so the blocking repository reads in both
        // branches stay off the main thread.
        switch (actionType) {
            case "com.ironsource.appmanager.ACTION_LAUNCH_APP":
                String packageName = intent.getStringExtra("com.ironsource.appmanager.EXTRA_PACKAGE_NAME");
                launchPromotedApp(packageName);
                break;
            case "com.ironsource.appmanager.ACTION_SHOW_NOTIFICATION":
                showPromotionNotification();
                break;
        }
    }

    public static void startPromotionCheck(Context context) {
        // check if offer promotion is enabled & time since last promotion
        Logger.logCall();

        Boolean notificationEnabled = APEAPIManager.INSTANCE.getFeeds().getValue(ConfigKeys.PROMOTE_OFFER_LAUNCH_NOTIFICATION_ENABLED);
        long lastTimeNotificationShown = Prefs.getInstance().getLong("com.ironsource.appmanager.PREF_KEY_LAST_TIME_OFFER_PROMOTION_NOTIFICATION_SHOWN", 0L);
        // If no promotion has been shown, the stored value is 0, so the elapsed time equals the
        // current epoch time and the interval check passes.
        long timeSinceLastPromotion = System.currentTimeMillis() - lastTimeNotificationShown;
        Long notificationDisplayIntervalInMills = APEAPIManager.INSTANCE
                .getFeeds().getValue(ConfigKeys.PROMOTE_OFFER_LAUNCH_NOTIFICATION_DISPLAY_INTERVAL_IN_MILLS);
        // The comparison is strict. With an interval of 86400000 (one day) and a last showing 20
        // hours ago, 72000000 is not greater than 86400000, so nothing starts.
        boolean shouldNotifyUser = notificationEnabled && (timeSinceLastPromotion > notificationDisplayIntervalInMills);

        if (shouldNotifyUser) {
            Intent promoteIntentService = new Intent(context, PromoteOfferLaunchNotificationIntentService.class);
            promoteIntentService.putExtra("com.ironsource.appmanager.EXTRA_ACTION_TYPE", "com.ironsource.appmanager.ACTION_SHOW_NOTIFICATION");
            context.startService(promoteIntentService);
        }
    }

    private void launchPromotedApp(String packageName) {
        Logger.debug("packageName = " + packageName);
        // The app is launched first; the database record is read only afterwards, for the
        // conversion report.
        PackageUtils.launchApp(MainApplication.getContext(), packageName);

        DirectDownloadDBItem itemDbItem = DirectDownloadManager.getsInstance()
                .getDirectDownloadRepository()
                .getDirectDownloadDBItemByPackageNameBlocking(packageName);
        // The tap is reported with the same fields as the impression report in
        // showPromotionNotification, so the two events can be paired by package, feature and
        // catalog.
        AnalyticsTracker.getInstance().reportConversion("notification - pressed",
                packageName,
                itemDbItem.getFeatureName(),
                "apk",
                itemDbItem.getCatalog(),
                itemDbItem.isPreselected(),
                itemDbItem.getCustomDimensionsBundle());
    }

    private void showPromotionNotification() {
        Logger.logCall();

        DirectDownloadDBItem dbItem = findOfferToPromote();
        if (dbItem == null) {
            Logger.debug("No package to promote");
            return;
        }

        String packageName = dbItem.getPackageName();
        // A record without a package name cannot be launched or tracked, so no notification is
        // built.
        if (TextUtils.isEmpty(packageName)) {
            Logger.debug("Could not find offer to promote via notification");
            return;
        }

        Logger.debug("Showing offer promotion notification | packageName = " + packageName);

        Context context = MainApplication.getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // The content intent routes the tap back into this service, where launchPromotedApp runs.
        PendingIntent launchPendingIntent = createLaunchPendingIntent(packageName);

        Bitmap icon = null;

        try {
            Drawable drawableIcon = MainApplication.getContext().getPackageManager().getApplicationIcon(packageName);
            // A BitmapDrawable already holds a bitmap. Other drawable types are drawn onto a new
            // canvas. Math.max(1, ...) covers drawables that report -1 for no intrinsic size,
            // because createBitmap rejects dimensions of zero or less.
            if (drawableIcon instanceof BitmapDrawable) {
                icon = ((BitmapDrawable) drawableIcon).getBitmap();
            } else {
                icon = Bitmap.createBitmap(Math.max(1, drawableIcon.getIntrinsicWidth()),
                        Math.max(1, drawableIcon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(icon);
                drawableIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawableIcon.draw(canvas);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        }

        // Returning here happens before the Prefs updates, so the same offer can be picked again
        // on the next check.
        if (icon == null) {
            Logger.error("failed to find app icon. do not show notification");
            return;
        }

        String title = dbItem.getTitle();
        String contentText = getString(R.string.offerPromotionNotification_summary);

        // setAutoCancel removes the notification once it is tapped.
        builder.setSmallIcon(R.drawable.device_setup_notification_icon)
                .setContentTitle(title)
                .setContentText(contentText)
                .setLargeIcon(icon)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(launchPendingIntent);

        Notification notification = builder.build();
        NotificationManagerCompat.from(this).notify(OFFER_PROMOTION_NOTIFICATION_ID, notification);

        // track notifications
        AnalyticsTracker.getInstance().reportConversion("notification - impression",
                packageName,
                dbItem.getFeatureName(),
                "apk",
                dbItem.getCatalog(),
                dbItem.isPreselected(),
                dbItem.getCustomDimensionsBundle());

        // save package in prefs so we don't promote it again
        List<String> offersPromoted = Prefs.getInstance().getStringList("com.ironsource.appmanager.PREF_KEY_PROMOTED_OFFERS_LIST", new ArrayList<String>());
        // Recording the package makes wasOfferPromoted exclude it from later checks. The timestamp
        // restarts the interval gate in startPromotionCheck. Both are written only after the
        // notification has been posted.
        offersPromoted.add(packageName);
        Prefs.getInstance().putStringList("com.ironsource.appmanager.PREF_KEY_PROMOTED_OFFERS_LIST", offersPromoted);
        Prefs.getInstance().putLong("com.ironsource.appmanager.PREF_KEY_LAST_TIME_OFFER_PROMOTION_NOTIFICATION_SHOWN", System.currentTimeMillis());
    }

    private DirectDownloadDBItem findOfferToPromote() {
        // promote MC only
        Logger.logCall();

        // Only records with INSTALL_SUCCESS status in the "mc" catalog are candidates.
        List<DirectDownloadDBItem> downloadDBItems = DirectDownloadManager.getsInstance().getDirectDownloadRepository()
                .getDBItemsListByDownloadStatusAndCatalogBlocking(EDirectDownloadStatus.INSTALL_SUCCESS, "mc");
        if (downloadDBItems == null || downloadDBItems.isEmpty()) {
            // no items to promote exist
            return null;
        }

        // Returns the first record in repository order that has not yet been promoted and is still
        // installed. If none qualifies, it returns null.
        for (DirectDownloadDBItem dbItem : downloadDBItems) {
            String packageName = dbItem.getPackageName();
            boolean offerHasBeenPromoted = wasOfferPromoted(packageName);
            boolean offerInstalled = PackageUtils.isPackageInstalled(MainApplication.getContext(), packageName);
            boolean shouldPromoteOffer = !offerHasBeenPromoted && offerInstalled;

            if (shouldPromoteOffer) {
                return dbItem;
            }
        }

        return null;
    }

    private boolean wasOfferPromoted(String packageName) {
        // The list is reread from Prefs on every call, and contains matches exact package strings
        // only.
        List<String> offersPromoted = Prefs.getInstance().getStringList("com.ironsource.appmanager.PREF_KEY_PROMOTED_OFFERS_LIST", new ArrayList<String>());
        boolean offerHasBeenPromoted = offersPromoted.contains(packageName);

        Logger.debug("packageName: " + packageName + ", offerHasBeenPromoted: " + offerHasBeenPromoted);

        return offerHasBeenPromoted;
    }

    private PendingIntent createLaunchPendingIntent(String packageName) {

        Intent downloadApkIntent = new Intent(this, PromoteOfferLaunchNotificationIntentService.class);
        downloadApkIntent.putExtra("com.ironsource.appmanager.EXTRA_ACTION_TYPE", "com.ironsource.appmanager.ACTION_LAUNCH_APP");
        downloadApkIntent.putExtra("com.ironsource.appmanager.EXTRA_PACKAGE_NAME", packageName);

        // Request code 3 and FLAG_UPDATE_CURRENT keep a single PendingIntent whose extras are
        // overwritten. A newer promotion's package therefore replaces the older one, which matches
        // the single notification id.
        return PendingIntent.getService(this, 3, downloadApkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
