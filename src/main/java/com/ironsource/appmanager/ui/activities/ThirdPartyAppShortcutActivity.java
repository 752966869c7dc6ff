/*
 * Trampoline activity with no layout. It starts the launch activity of the package named in the
 * intent extras, then closes itself.
 */
package com.ironsource.appmanager.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import com.ironsource.appmanager.analytics.AnalyticsTracker;

/**
 * Launches the app whose package name is given in the intent extras, then finishes.
 */
public class ThirdPartyAppShortcutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        String packageName = bundle.getString("com.ironsource.EXTRA_PACKAGE_NAME");

        launchApp(packageName);
        // The activity finishes whether or not the launch worked, so a missing app leaves only an
        // analytics error.
        finish();
    }

    private void launchApp(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity. In that case nothing is started, and the error is reported to
        // analytics with the package name added as an extra.
        if (intent == null) {
            // report that no launch intent was found
            SparseArray<String> extras = new SparseArray<>();
            extras.put(2, packageName);
            AnalyticsTracker.ErrorInfo info = new AnalyticsTracker.ErrorInfo("failed to launch app",
                    "did not find a launch intent for package", "flow offers");
            info.addExtras(extras);
            AnalyticsTracker.getInstance().reportError(info);
        } else {
            startActivity(intent);
        }
    }
}
