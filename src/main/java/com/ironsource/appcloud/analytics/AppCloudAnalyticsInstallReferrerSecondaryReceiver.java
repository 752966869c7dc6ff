/*
 * Records the install referrer from the broadcast through ReferrerReceiverHelper, without
 * forwarding the intent to other receivers as the primary receiver does.
 */
package com.ironsource.appcloud.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppCloudAnalyticsInstallReferrerSecondaryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ACALog.info("invoked", ACALog.Scope.DEV);
        // Store the referrer
        ReferrerReceiverHelper.storeInstallReferrer(context, intent);
    }
}
