/*
 * Adds common screen handling to BaseActivity. In onCreate it applies the default theme, the
 * primary dark status bar color and a portrait lock on phones. On every start it sends an
 * analytics screen view under the subclass's KeyProvider key.
 */
package com.ironsource.appmanager.ui.activities.base;

import android.os.Bundle;
import android.util.SparseArray;

import com.ironsource.appmanager.reporting.keys.KeyProvider;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.utils.ScreenOrientation;
import com.ironsource.appmanager.utils.StatusBarUtils;
import com.ironsource.appmanager.utils.ThemeUtils;

public abstract class BaseScreenActivity extends BaseActivity implements KeyProvider
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyDefaultStyle(getWindow().getDecorView());
        int newStatusBarColor = ThemeUtils.getPrimaryDarkColor();
        StatusBarUtils.setStatusBarColor(this, newStatusBarColor);
        ScreenOrientation.lockPortraitIfPhone(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().sendScreenView(getKey(), (SparseArray) null);
    }

    /**
     * Finish this activity using a fade out animation
     */
    protected void finishDummyScreen()
    {
        // Sends a fixed screen name instead of getKey(), then fades out; the transition override
        // follows finish() so that it applies to the closing animation.
        String magicScreenName = "post finish dummy screen";
        AnalyticsTracker.getInstance().sendScreenView(magicScreenName, (SparseArray) null);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
