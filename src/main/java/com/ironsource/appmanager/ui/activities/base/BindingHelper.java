/*
 * Per-activity helper that binds ShowSetupDeviceNotificationService while the activity is started,
 * but only when the postponed flag given at construction is true. It also propagates that flag to
 * launched intents. It logs a postponed-notification click when the activity is created fresh or
 * receives a new intent carrying the from-notification extra. bindSetupService and
 * unbindSetupService are meant to be paired, since unbinding uses the same connection object.
 */
package com.ironsource.appmanager.ui.activities.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.services.ShowSetupDeviceNotificationService;

public class BindingHelper {

    private Activity activity;
    private boolean bindPostponed;
    /**
     * The callbacks only log, so nothing here uses the returned binder; BIND_AUTO_CREATE keeps the
     * service created for as long as it is bound.
     */
    private ServiceConnection bindingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logCall();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logCall();
        }
    };

    public BindingHelper(Activity activity, boolean bindPostponed) {
        this.activity = activity;
        this.bindPostponed = bindPostponed;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logCall();
        // Skipped on restore, so a recreated activity does not log the same notification click
        // again.
        if (savedInstanceState == null) {
            Intent intent = activity.getIntent();
            handleFromNotification(intent);
        }
    }

    public void bindSetupService() {
        Logger.logCall();
        if (bindPostponed) {
            Intent startIntent = new Intent(activity, ShowSetupDeviceNotificationService.class);
            activity.bindService(startIntent, bindingConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindSetupService() {
        Logger.logCall();
        if (bindPostponed) {
            activity.unbindService(bindingConnection);
        }
    }

    public void onActivityNewIntent(Intent intent) {
        handleFromNotification(intent);
    }

    /**
     * Writes the flag even when it is false, replacing any value the caller already put under that
     * key.
     */
    public void putBindingFlag(Intent intent) {
        intent.putExtra("com.ironsource.appmanager.EXTRA_ENABLE_POSTPONED_NOTIFICATION_BINDING", bindPostponed);
    }

    private void handleFromNotification(Intent intent) {
        if (intent.getBooleanExtra("com.ironsource.appmanager.EXTRA_FROM_NOTIFICATION", false)) {
            AppHelpers.PostponedNotification.logNotificationClicked();
        }
    }
}
