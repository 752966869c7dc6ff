/*
 * Acts once when the user becomes present. It reports a technical event, then shows the postponed
 * post-OOBE notification if the dialog activity component is enabled and the current locale is
 * supported. For an unsupported locale it completes the flow with code 4 instead. It then disables
 * itself in every case.
 */
package com.ironsource.appmanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.LocaleHelper;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.utils.AppUtils;

public class ShowDialogPostOOBEOnUserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsTracker.getInstance().reportTechnicalEvent("broadcast onReceive()", ShowDialogPostOOBEOnUserPresentReceiver.class.getSimpleName());
        // When the dialog activity component is disabled, nothing is shown or completed; the state
        // is logged only, as an exception and as debug output.
        if (AppUtils.isComponentEnabled(context, PostOOBEFlowRegistry.getInstance().getDialogActivityClass(), PackageManager.DONT_KILL_APP)) {

            if (LocaleHelper.isCurrentLocaleSupported()) {
                PostOOBEFlowRegistry.getInstance().showPostponedNotification();
            } else {
                PostOOBEFlowRegistry.getInstance().completeFlow(4);
                Logger.debug("locale " + AppUtils.getLocale() + " not supported. marking the flow as completed");
            }

        } else {
            Logger.logException(new IllegalStateException("failed to handle user present. isSecondaryWizardActivityComponentEnabled is false"));
            Logger.debug("failed to handle user present. isSecondaryWizardActivityComponentEnabled is false");
        }

        Logger.debug("disable this component immediately after it was used");
        // This runs on every path, including the error path, so the receiver handles at most one
        // broadcast until it is enabled again.
        AppUtils.setComponentEnabled(context, ShowDialogPostOOBEOnUserPresentReceiver.class, false);
    }
}
