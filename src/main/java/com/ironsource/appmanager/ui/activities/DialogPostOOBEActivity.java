/*
 * Post-OOBE activity that runs the "secondary" flow in dialog mode with postponed binding. On
 * creation it drops the enter transition and tells the flow registry a launcher was restored,
 * passing false where the launcher activity passes true. New intents go to the flow, and the
 * animated finish reports completion to the registry.
 */
package com.ironsource.appmanager.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.utils.AccessibilityHelper;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.ui.activities.base.FlowCallbacks;
import com.ironsource.appmanager.ui.activities.base.PostOobeActivity;
import com.ironsource.appmanager.ui.callbacks.PostponedBindingCallback;
import com.ironsource.appmanager.app.AppHelpers;

/**
 * A dialog activity for post-OOBE flows in dialog mode.
 */
public class DialogPostOOBEActivity
    extends PostOobeActivity
    implements PostponedBindingCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logCall();

        // remove the transition animation
        overridePendingTransition(0, 0);

        PostOOBEFlowRegistry.getInstance().onLauncherRestored(savedInstanceState, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AccessibilityHelper.finishIfAccessibilityEnabled(this)) {
            //activity finished
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running instance are passed to the flow, so the flow can react
        // without the activity being rebuilt.
        flow.handleIntent(intent);
    }

    @Override
    protected boolean shouldShowOnCreate() {
        return true;
    }

    @Override
    protected FlowCallbacks createFlow(Bundle savedInstanceState) {
        return AppHelpers.FlowLauncher.createFlowHelper(this, savedInstanceState, "secondary");
    }

    @Override
    protected String getFlowType() {
        return "secondary";
    }

    @Override
    public boolean isPostponedBindingEnabled() {
        return true;
    }

    @Override
    protected void finishWithAnimation() {
        super.finishWithAnimation();

        // Completion is reported only after the base finish animation has been triggered, so the
        // registry learns of it only while this dialog is closing.
        PostOOBEFlowRegistry.getInstance().completeFlow(1);
    }
}
