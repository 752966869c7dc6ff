/*
 * Post-OOBE activity for the "primary" flow hosted by the launcher. On creation it removes the
 * enter animation and tells the flow registry the launcher was restored and created. It finishes
 * at once when the inherited showAllowed flag forbids UI. The registry decides whether the flow
 * shows on creation, and the animated finish reports completion back to the registry.
 */
package com.ironsource.appmanager.ui.activities;

import android.os.Bundle;

import com.ironsource.appmanager.utils.AccessibilityHelper;
import com.ironsource.appmanager.utils.AppUtils;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.ui.activities.base.FlowCallbacks;
import com.ironsource.appmanager.ui.activities.base.PostOobeActivity;
import com.ironsource.appmanager.ui.callbacks.PostponedBindingCallback;
import com.ironsource.appmanager.app.AppHelpers;

/**
 * A dialog activity for post-OOBE flows as part of AppManager-Launcher
 */
public class LauncherPostOOBEActivity
    extends PostOobeActivity
    implements PostponedBindingCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logCall();

        // remove the transition animation
        overridePendingTransition(0, 0);

        // This passes true where the dialog variant passes false. It runs before
        // onLauncherCreated, which also receives showAllowed, so the registry is told about the
        // launch even when no UI will appear.
        PostOOBEFlowRegistry.getInstance().onLauncherRestored(savedInstanceState, true);
        Logger.debug("isShowingLauncherPostOOBEAllowed:" + showAllowed);
        PostOOBEFlowRegistry.getInstance().onLauncherCreated(this, showAllowed);
        if (!showAllowed) {
            Logger.info("not allowed to show UI. finish immediately");
            finish();
            // The app context is initialised even on this early-exit path.
            AppUtils.initAppContext(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AccessibilityHelper.finishIfAccessibilityEnabled(this);
    }

    @Override
    protected boolean shouldShowOnCreate() {
        // Unlike the app drawer and dialog activities, which always return true, this activity
        // lets the registry decide whether the flow shows on creation.
        return PostOOBEFlowRegistry.getInstance().shouldShowPrimaryFlow();
    }

    @Override
    protected FlowCallbacks createFlow(Bundle savedInstanceState) {
        return AppHelpers.FlowLauncher.createFlowHelper(this, savedInstanceState, "primary");
    }

    @Override
    protected String getFlowType() {
        return "primary";
    }

    @Override
    public boolean isPostponedBindingEnabled() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logCall();
    }

    @Override
    protected void finishWithAnimation() {
        super.finishWithAnimation();

        // alert about card completion
        PostOOBEFlowRegistry.getInstance().completeFlow(1);
    }
}
