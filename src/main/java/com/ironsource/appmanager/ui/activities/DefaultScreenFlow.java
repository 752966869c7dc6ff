/*
 * Concrete screen flow that passes request code 0 to the intro fragment, adds a post-OOBE registry
 * update to the base finish step, and sets the analytics user id to the flow type whenever
 * handleIntent is called.
 */
package com.ironsource.appmanager.ui.activities;

import android.content.Intent;

import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.ui.activities.base.BaseActivity;
import com.ironsource.appmanager.ui.activities.base.ScreenFlow;

public class DefaultScreenFlow extends ScreenFlow {

	public DefaultScreenFlow(BaseActivity activity) {
		super(activity);
	}

	@Override
	protected int getRequestCode() {
		return 0;
	}

	@Override
	protected void finishFlow() {
		super.finishFlow();
		// App selection is marked complete only after the offers or promotion launch has been made.
		PostOOBEFlowRegistry.getInstance().markAppSelectionComplete();
	}

	@Override
	public void handleIntent(Intent intent) {
		AnalyticsTracker.getInstance().setUserId(flowType);
	}
}
