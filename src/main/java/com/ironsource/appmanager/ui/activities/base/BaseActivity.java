/*
 * Base for activities that keep a BindingHelper in step with the lifecycle. The helper is created
 * in onCreate from a flag that subclasses may redefine through readPostponedBindingExtra. It binds
 * the setup service in onStart, unbinds it in onStop, and is told of new intents. The three
 * startActivity variants shown stamp the flag onto the outgoing intent, so the launched screen
 * inherits it.
 */
package com.ironsource.appmanager.ui.activities.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.ironsource.appmanager.logging.Logger;

import contextwrapper.support.core.util.BaseContextWrapper;

/**
 * Base activity that ties the postponed notification binding to the activity lifecycle.
 */
public abstract class BaseActivity extends FragmentActivity {

	private BindingHelper bindingHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.logCall();
		// readPostponedBindingExtra is public and overridable, so a subclass override runs here,
		// before the subclass's own onCreate body has set any of its fields.
		bindingHelper = new BindingHelper(this, readPostponedBindingExtra());
		bindingHelper.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.logCall();
		bindingHelper.bindSetupService();
	}

	@Override
	protected void onStop() {
		Logger.logCall();
		bindingHelper.unbindSetupService();
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		bindingHelper.onActivityNewIntent(intent);
	}

	@Override
	public void startActivity(Intent intent) {
		bindingHelper.putBindingFlag(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		bindingHelper.putBindingFlag(intent);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		bindingHelper.putBindingFlag(intent);
		super.startActivity(intent, options);
	}

	@Override
	protected void attachBaseContext(Context base) {
		// the override value is empty, so the base context is used as is
		if (!TextUtils.isEmpty("")) {
			super.attachBaseContext(BaseContextWrapper.wrap(base));
		} else {
			super.attachBaseContext(base);
		}
	}

	public boolean isPostponedBindingEnabled() {
		return false;
	}

	/**
	 * Reads the flag from the launching intent, giving false when it is absent; PostOobeActivity
	 * replaces this with a check on its flow type.
	 */
	public boolean readPostponedBindingExtra() {
		return getIntent().getBooleanExtra("com.ironsource.appmanager.EXTRA_ENABLE_POSTPONED_NOTIFICATION_BINDING", false);
	}
}
