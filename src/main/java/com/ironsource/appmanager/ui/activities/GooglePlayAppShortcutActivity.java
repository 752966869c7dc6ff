/*
 * Hosts GooglePlayAppShortcutFragment. The fragment is built from extras in the launching intent:
 * package name, click, delivery and icon URLs, feature name, catalog, and the preselected flag.
 */
package com.ironsource.appmanager.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.ui.activities.base.BaseActivity;
import com.ironsource.appmanager.ui.fragments.GooglePlayAppShortcutFragment;

public class GooglePlayAppShortcutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.acitivty_googleplay_app_shortcut);

        // if a fragment is not in place, let's put it there
        Intent intent = getIntent();
        // The fragment is added only on a fresh start. After recreation, the fragment manager
        // restores the existing fragment, and adding it again would stack a second copy. Missing
        // string extras arrive as null, and the preselected flag defaults to false.
        if (savedInstanceState == null && intent != null) {
            String packageName = intent.getStringExtra("com.ironsource.EXTRA_PACKAGE_NAME");
            String clickUrl = intent.getStringExtra("com.ironsource.EXTRA_CLICK_URL");
            String deliveryUrl = intent.getStringExtra("com.ironsource.EXTRA_DELIVERY_URL");
            String iconUrl = intent.getStringExtra("com.ironsource.EXTRA_ICON_URL");
            String featureName = intent.getStringExtra("com.ironsource.EXTRA_FEATURE_NAME");
            String catalog = intent.getStringExtra("com.ironsource.EXTRA_CATALOG");
            boolean isFromPeCatalog = intent.getBooleanExtra("com.ironsource.EXTRA_PRESELECTED", false);

            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    GooglePlayAppShortcutFragment.newInstance(packageName, clickUrl, deliveryUrl, iconUrl, featureName, catalog, isFromPeCatalog)).commit();
        }
    }
}
