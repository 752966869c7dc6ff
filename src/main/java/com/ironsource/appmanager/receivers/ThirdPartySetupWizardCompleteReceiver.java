/*
 * Listens for a setup-wizard completion broadcast. For the one action string it accepts, it
 * launches the activity class that the post-OOBE flow registry names as its launcher, provided
 * that component is enabled. Null intents, empty actions and other actions end the call without
 * effect.
 */
package com.ironsource.appmanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.utils.AppUtils;

public class ThirdPartySetupWizardCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null){
            return;
        }
        AnalyticsTracker.getInstance().reportTechnicalEvent("broadcast onReceive()", ThirdPartySetupWizardCompleteReceiver.class.getSimpleName());

        final String action = intent.getAction();
        Logger.debug("action: " + action);

        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Only this exact action string triggers a launch; other actions are only reported and
        // logged.
        if ("com.lge.setup_wizard.AUTORUNON".equals(action)) {
            start(context);
        }
    }

    private void start(Context ctx) {
        Logger.logCall();
        try {

            Class launcherActivityClass = PostOOBEFlowRegistry.getInstance().getLauncherActivityClass();
            // A disabled launcher component is skipped without any logging.
            if (AppUtils.isComponentEnabled(ctx, launcherActivityClass, PackageManager.DONT_KILL_APP)) {
                final Intent startActivityIntent = new Intent(ctx, launcherActivityClass);
                // The context a receiver gets is not an activity, so starting an activity from it
                // requires FLAG_ACTIVITY_NEW_TASK.
                startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(startActivityIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
