/*
 * Reacts to a download-complete broadcast by starting the APK delivery service, so queued delivery
 * work resumes once a download ends.
 */
package com.ironsource.aura.sdk.feature.delivery.apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.utils.Utils;

/**
 * Used to signal delivery service on download complete.
 */
public class DeliveryDownloadCompletedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ALog.INSTANCE.w("Got DOWNLOAD_COMPLETE from download manager - starting delivery service...");
        context.startService(new Intent(context, ApkDeliveryIntentService.class));
        // The receiver then disables its own component after the service start has been requested.
        Utils.disableComponent(context,DeliveryDownloadCompletedBroadcastReceiver.class);
    }
}
