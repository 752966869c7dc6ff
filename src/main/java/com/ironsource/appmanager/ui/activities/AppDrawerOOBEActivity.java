/*
 * Post-OOBE activity for the "app drawer" flow. It builds the flow through the shared flow helper
 * and shows the flow as soon as the activity is created.
 */
package com.ironsource.appmanager.ui.activities;

import android.os.Bundle;

import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.ui.activities.base.FlowCallbacks;
import com.ironsource.appmanager.ui.activities.base.PostOobeActivity;

public class AppDrawerOOBEActivity extends PostOobeActivity {
    @Override
    protected FlowCallbacks createFlow(Bundle savedInstanceState) {
        // This string matches the one returned by getFlowType, so change both together.
        return AppHelpers.FlowLauncher.createFlowHelper(this, savedInstanceState, "app drawer");
    }

    @Override
    protected boolean shouldShowOnCreate() {
        return true;
    }

    @Override
    protected String getFlowType() {
        return "app drawer";
    }
}
