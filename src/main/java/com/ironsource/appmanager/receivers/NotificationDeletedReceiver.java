/*
 * Treats any broadcast it receives as a dismissal and tells the post-OOBE flow registry that the
 * secondary notification was dismissed; it reads neither the intent's action nor its extras.
 */
package com.ironsource.appmanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;

public class NotificationDeletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logCall();
        PostOOBEFlowRegistry.getInstance().onSecondaryNotificationDismissed();
    }
}
