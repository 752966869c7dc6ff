/*
 * Shows an app-icon screen while an offer click URL is resolved, then hands the user to the Play
 * Store. onCreate reads the extras. With a click URL, it builds an OfferUrlResolver tagged "play",
 * loads the icon through Volley's image loader or hides the icon, and starts resolving. Without a
 * click URL, it opens the store details page and finishes at once. On success the resolved URL is
 * opened, and on final failure the details page for the package is opened; both end the activity.
 * onDestroy stops the resolver's pending work.
 */
package com.ironsource.aura.sdk.feature.delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.ironsource.aura.sdk.R;
import com.ironsource.aura.sdk.analytics.AnalyticsConsts;
import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;
import com.ironsource.aura.sdk.utils.Utils;

public class OfferUrlResolverActivity extends Activity {

    /**
     * Callers pass these extra keys; EXTRA_PRESELECTED defaults to false when absent.
     */
    public static final String EXTRA_PACKAGE_NAME = "com.ironsource.aura.PACKAGE_NAME";
    public static final String EXTRA_CLICK_URL = "com.ironsource.aura.CLICK_URL";
    public static final String EXTRA_ICON_URL = "com.ironsource.aura.ICON_URL";
    public static final String EXTRA_CATALOG = "com.ironsource.aura.CATALOG";
    public static final String EXTRA_PRESELECTED = "com.ironsource.aura.PRESELECTED";
    private String packageName;
    private String clickUrl;
    private OfferUrlResolver resolver;
    private NetworkImageView iconView;
    private String iconUrl;
    private boolean preselected;
    private String catalog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.google_play_app_shortcut);
        iconView = (NetworkImageView) findViewById(R.id.googlePlayAppShortcut_appIconIV);
        Intent intent = getIntent();
        // Extras are read from the intent on every create, including recreation.
        if (intent != null) {
            packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            clickUrl = intent.getStringExtra(EXTRA_CLICK_URL);
            iconUrl = intent.getStringExtra(EXTRA_ICON_URL);
            catalog = intent.getStringExtra(EXTRA_CATALOG);
            preselected = intent.getBooleanExtra(EXTRA_PRESELECTED, false);
        }

        // Without a click URL no resolver is created, so onDestroy has nothing to stop.
        if (clickUrl != null) {
            resolver = new OfferUrlResolver(
                    getApplicationContext(),
                    packageName,
                    "play",
                    catalog,
                    preselected,
                    clickUrl);
            // A missing icon URL hides the view instead of leaving an empty image.
            if (iconUrl != null) {
                iconView.setImageUrl(iconUrl, VolleyRequestManager.INSTANCE.getImageLoader());
            } else {
                ALog.INSTANCE.d("Not showing app icon  - no icon url provided");
                iconView.setVisibility(View.GONE);
            }
            resolveClickUrl();
        } else {
            ALog.INSTANCE.w("clickUrl is null - directly opening google play store for package " + packageName);
            // If the package name is also missing, the store URL ends in "null".
            Utils.openGooglePlayUrl(this, "market://details?id=" + packageName);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending loads, retries and timeouts are cancelled. The field is then cleared, so a
        // repeat call does nothing.
        if (resolver != null) {
            resolver.stop();
            resolver = null;
        }
    }

    private void resolveClickUrl() {
        ALog.INSTANCE.d("packageName: " + packageName + ", clickURL: " + clickUrl);
        // This map carries only the install type, unlike the resolver's own map, which also holds
        // the click URL.
        SparseArray<String> customDimensions = new SparseArray<>();
        customDimensions.put(AnalyticsConsts.CUSTOM_DIMENSION_HIT_INSTALL_TYPE, "play");
        AnalyticsReportManager.getInstance().reportEventConversion(
                "click url resolving - start",
                packageName,
                "play",
                catalog,
                preselected,
                customDimensions);

        // The one-argument startResolving posts the callbacks to the main looper, so they run on
        // the UI thread like the lifecycle methods.
        resolver.startResolving(new OnResolveUrlListener() {
            @Override
            public void onResolved(String originalUrl, String resolvedUrl, String status) {
                ALog.INSTANCE.d("appPackage: " + packageName + ", originalUrl: " + originalUrl + ", resolvedUrl: " + resolvedUrl);
                Utils.openGooglePlayUrl(OfferUrlResolverActivity.this, resolvedUrl);
                finish();
            }

            @Override
            public void onResolveAttemptFailed(String originalUrl, String url, String failureReason, String status) {
                ALog.INSTANCE.e(status + " failed");
            }

            @Override
            public void onFailed(String originalUrl, String url, String failureReason, String status) {
                ALog.INSTANCE.e("Failed. status: " + status + ", appPackage: " + packageName + ", originalUrl: " + originalUrl + ", failureReason: " + failureReason, ALog.Scope.DEV);
                // Even a final failure sends the user to the Play details page for the package.
                Utils.openGooglePlayUrl(OfferUrlResolverActivity.this, "market://details?id=" + packageName);
                finish();
            }
        });
    }
}
