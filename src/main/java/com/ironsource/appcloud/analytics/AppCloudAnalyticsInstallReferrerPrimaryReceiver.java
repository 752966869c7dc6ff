package com.ironsource.appcloud.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppCloudAnalyticsInstallReferrerPrimaryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is forwarded to the other receivers before the referrer is stored here.
        ACALog.info("invoked", ACALog.Scope.DEV);
        // Forward the intent to other receivers that may exist
        ReferrerReceiverHelper.dispatchToOtherReceivers(this, context, intent);

        // Store the referrer
        ReferrerReceiverHelper.storeInstallReferrer(context, intent);
    }
}
