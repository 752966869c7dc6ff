/*
 * Accepts a push only when its extras carry both the fixed sender and this app's stored package
 * id, then passes the whole intent to EngageIntentService.processGcm. Any other push is logged and
 * dropped.
 */
package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Engage-specific receiver of GCM push messages.
 * Forwards messages meant for this app to {@link EngageIntentService}.
 */
public class EngageGcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            EngageLog.warning("Ignoring GCM with null intent");
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            EngageLog.warning("Ignoring GCM with empty extras");
            return;
        }

        if (isAuraGcmMessage(context, extras)) {
            EngageIntentService.processGcm(context, intent);
        } else {
            EngageLog.debug("Ignoring GCM from hosting app: " + extras.toString());
        }
    }

    /**
     * The stored id is the engageId saved by AuraEngage.configureSettings. equals is called on the
     * stored id, so a message without app_package_id simply fails the match. Both checks must
     * pass.
     */
    private boolean isAuraGcmMessage(Context context, Bundle extras) {
        String sender = extras.getString("from");
        String appPackageId = extras.getString("app_package_id");

        boolean match = EngagePreferences.getInstance(context).getAppPackageId().equals(appPackageId);
        return "YOUR_GCM_SENDER_ID".equals(sender) && match;
    }
}
