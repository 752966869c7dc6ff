package com.ironsource.aura.sdk.feature.delivery.apk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryMethod;
import com.ironsource.aura.sdk.feature.delivery.ApkDeliveryStatus;
import com.ironsource.aura.sdk.feature.delivery.database.ApkDeliveryDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.QueryHelper;
import com.ironsource.aura.sdk.feature.delivery.model.DeliveryMethodData;
import com.ironsource.aura.sdk.feature.delivery.model.Token;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.utils.Utils;

/**
 * Adds APK deliveries to the delivery queue and starts the delivery service.
 */
public class ApkDeliveryEnqueueIntentService extends IntentService {
    public ApkDeliveryEnqueueIntentService() {
        super("");
        // With redelivery on, an intent whose handling was cut short by the process being killed
        // is delivered again, so an enqueue request is not silently lost.
        setIntentRedelivery(true);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra keys must match those written in enqueue. A missing token makes
        // enqueueDelivery throw on its first line.
        final Token token = (Token) intent.getSerializableExtra("com.ironsource.aura.EXTRA_APP_TOKEN");
        final ApkDeliveryMethod deliveryMethod = (ApkDeliveryMethod) intent.getSerializableExtra(
                "com.ironsource.aura.EXTRA_DELIVERY_METHOD");
        enqueueDelivery(token, deliveryMethod);
    }


    /**
     * Deduplicates APK download items.
     * <p>
     * Cases:
     * - item is queued or in progress -> ignore this new request.
     * - item already installed or launched -> queue it again only if the delivery version is newer.
     * - any other existing item -> queue it again.
     * - new item -> simply insert it
     */
    private void enqueueDelivery(Token token, ApkDeliveryMethod deliveryMethod) {
        // Callers must pass a token that has a DOWNLOAD_AND_INSTALL_APK delivery method.
        ALog.INSTANCE.d("Adding APK delivery for " + token.getPackageName() + " to queue...");
        DeliveryMethodData.Properties deliveryProperties = token.getDeliveryMethodByType(DeliveryMethodData.Type.DOWNLOAD_AND_INSTALL_APK).getProperties();
        ApkDeliveryDBItem dbItem = new ApkDeliveryDBItem(token, deliveryProperties, deliveryMethod);
        Long row = dbItem.save();

        // A row ID of -1 means the item already exists; otherwise it is new.
        ALog.INSTANCE.d("Row ID = " + row);
        if (row == -1) {
            // The existing row is found by package name, so each package has at most one delivery
            // row.
            ApkDeliveryDBItem item = QueryHelper.getItemByPackageName(ApkDeliveryDBItem.class, token.getPackageName());
            ApkDeliveryStatus status = item.getStatus();
            if (status == ApkDeliveryStatus.QUEUED || status == ApkDeliveryStatus.IN_DOWNLOAD_MANAGER ||
                    status == ApkDeliveryStatus.VERIFICATION_IN_PROGRESS || status == ApkDeliveryStatus.INSTALL_IN_PROGRESS) {
                // APK already added to queue and still on it's way to being installed - ignore.
                ALog.INSTANCE.d("Ignoring APK delivery request for " + token.getPackageName() + " - already queued or in progress");
            } else if (status == ApkDeliveryStatus.INSTALL_SUCCESS || status == ApkDeliveryStatus.LAUNCHED) {
                // APK installed or launched.
                // Check that the new delivery is not the same as the installed version.
                AnalyticsReportManager.getInstance().reportEventConversion("offer update", item.getPackageName(), "apk", item.getCatalog(), item.isPreselected(), null);
                ALog.INSTANCE.d("Detected attempt to update existing APK for " + item.toString());
                long installedVersionCode = Utils.getApplicationVersionCode(this, item.getPackageName());
                long deliveryVersionCode = dbItem.getVersionCode();
                // The version compared is the one in the new delivery. For example,
                // installed 42 and delivered 42 is ignored, while delivered 43 is queued again. This
                // return also skips starting the delivery service.
                if (deliveryVersionCode <= installedVersionCode) {
                    String reason = (deliveryVersionCode == installedVersionCode) ? "the same as" : "newer than";
                    ALog.INSTANCE.w("Ignoring update for " + item.getPackageName() + " - installed APK(" + installedVersionCode + ") is " + reason + " delivery APK(" + deliveryVersionCode + ")");
                    return;
                }
                // The stored row gives way to the new delivery, with its url, version and signatures.
                item.delete();
                new ApkDeliveryDBItem(token, deliveryProperties, deliveryMethod).save();
            } else {
                // APK already exists with another status -> queue it again.
                ALog.INSTANCE.d("Detected attempt to redeliver APK for " + item.getPackageName() + " with status " + status.toString());
                AnalyticsReportManager.getInstance().reportEventConversion("offer redelivered", item.getPackageName(), "apk", item.getCatalog(), item.isPreselected(), null);
                item.setStatus(ApkDeliveryStatus.QUEUED);
                item.save();
            }
        } else {
            AnalyticsReportManager.getInstance().reportEventConversion("entered download queue", token.getPackageName(), "apk", token.getCatalogName(), token.isPreselected(), null);
        }

        // Reached on every path except an ignored update, including the already-queued branch, so
        // the service always re-checks the queue.
        startService(new Intent(this, ApkDeliveryIntentService.class));
    }

    /**
     * Used to asynchronously add a delivery to the queue by starting a service.
     * @param context       The application context.
     * @param token         Token of the app to deliver.
     */
    public static void enqueue(Context context, Token token, ApkDeliveryMethod deliveryMethod) {
        // The database work runs in the intent service, not on the caller's thread.
        ALog.INSTANCE.d("Adding " + token.getPackageName() + " APK delivery to queue");
        Intent intent = new Intent(context, ApkDeliveryEnqueueIntentService.class);
        intent.putExtra("com.ironsource.aura.EXTRA_APP_TOKEN", token);
        intent.putExtra("com.ironsource.aura.EXTRA_DELIVERY_METHOD", deliveryMethod);
        context.startService(intent);
    }
}
