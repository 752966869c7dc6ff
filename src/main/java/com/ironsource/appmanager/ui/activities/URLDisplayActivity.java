/*
 * Shows a web page named by an intent extra in a WebView under a toolbar, fading in and out, and
 * hides the progress bar once loading reaches 100. It gets the postponed notification binding of
 * the base activities through its own BindingHelper. The flag is read from the launching intent in
 * onCreate. The setup service is bound in onStart and unbound in onStop. The flag is also copied
 * onto intents passed to startActivity(Intent). An optional screen extra adds an analytics screen
 * view on each start.
 */
package com.ironsource.appmanager.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.ui.activities.base.BindingHelper;
import com.ironsource.appmanager.utils.AppUtils;
import com.ironsource.appmanager.utils.StatusBarUtils;
import com.ironsource.appmanager.utils.ThemeUtils;

import java.text.MessageFormat;

public class URLDisplayActivity extends AppCompatActivity {

	private BindingHelper bindingHelper;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper is built before the empty-URL early return, so onStart and onStop can still
		// use it when page setup below is skipped.
		bindingHelper = new BindingHelper(this, getIntent().getBooleanExtra(
				"com.ironsource.appmanager.EXTRA_ENABLE_POSTPONED_NOTIFICATION_BINDING", false));

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.activity_display_url);
		ThemeUtils.applyDefaultStyle(getWindow().getDecorView());

		StatusBarUtils.setStatusBarColor(this, ThemeUtils.getPrimaryDarkColor());

		final Intent intent = getIntent();
		String url = intent.getStringExtra("com.ironsource.appmanager.EXTRA_URL");
		String activityLabel = intent.getStringExtra("com.ironsource.appmanager.EXTRA_ACTIVITY_LABEL");
		// With no URL the activity stays open on the bare layout with no toolbar set up, and the
		// helper's onActivityCreated below is not reached, so no notification click is logged in
		// that case.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (!TextUtils.isEmpty(activityLabel)) {
			setTitle(activityLabel);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.activityURLDisplay_toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		final WebView webView = (WebView) findViewById(R.id.activityURLDisplay_webView);
		final View progressBar = findViewById(R.id.activityURLDisplay_progressBar);

		AppUtils.setupWebView(url, webView, new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Only the final progress value hides the bar, and nothing here shows it again, so
				// later page navigations load with no progress indicator.
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		}, new WebViewClient());

		bindingHelper.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// For example, screen extra "terms" produces the screen name "URL display activity -
		// terms"; without the extra no screen view is sent. This runs on every start, so returning
		// from the background sends another view.
		final String activityScreenLabel = getIntent().getStringExtra("com.ironsource.appmanager.EXTRA_SCREEN");
		if (!TextUtils.isEmpty(activityScreenLabel)) {
			final String analyticsScreenName = MessageFormat.format("URL display activity - {0}", activityScreenLabel);
			AnalyticsTracker.getInstance().sendScreenView(analyticsScreenName, (SparseArray) null);
		}

		bindingHelper.bindSetupService();
	}

	@Override
	protected void onStop() {
		// Unbinding comes before super.onStop, mirroring the bind that follows super.onStart.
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
		// Copies this activity's binding flag so the launched screen binds the setup service the
		// same way.
		bindingHelper.putBindingFlag(intent);
		super.startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Overriding the transition on pause as well as on create makes transitions away from this
		// screen fade too.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean ret;
		switch (item.getItemId()) {
            // The toolbar's up button closes this activity rather than navigating to a parent.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

		return ret;
	}
}
