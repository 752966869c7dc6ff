package com.ironsource.appmanager.ui.activities;

import android.content.Intent;

import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.ui.activities.base.BaseActivity;
import com.ironsource.appmanager.ui.activities.base.ScreenFlow;

/**
 * The screen flow of the app drawer entry. Its intro requests the app drawer feed with request
 * type 1, so the intro listens under that code.
 */
public class AppDrawerFlowHelper extends ScreenFlow {

	public AppDrawerFlowHelper(BaseActivity activity) {
		super(activity);
	}

	@Override
	protected int getRequestCode() {
		// Passed to the intro fragment as EXTRA_PRODUCT_FEED_REQUEST_CODE.
		return 1;
	}

	@Override
	public void handleIntent(Intent intent) {
		AnalyticsTracker.getInstance().setUserId(flowType);
	}
}
