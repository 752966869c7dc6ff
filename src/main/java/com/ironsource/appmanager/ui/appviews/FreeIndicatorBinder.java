/*
 * Shows or hides the listing's free indicator according to a boolean resource. No per-app data is
 * bound, so updateState does nothing.
 */
package com.ironsource.appmanager.ui.appviews;

import android.view.View;
import android.widget.TextView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.listing.AppViewCallback;

/**
 * Binds the app listing free indicator.
 */
public class FreeIndicatorBinder implements AppViewCallback {

    private TextView freeIndicatorView;

    public FreeIndicatorBinder() {
    }

    @Override
    public void onRefresh() {
        // The resource is re-read on every refresh, which requires attachView to have run first.
        // GONE removes the label from the layout instead of leaving a blank space.
        boolean stateEnabled = MainApplication.getContext().getResources().getBoolean(R.bool.selectableAppView_showFreeIndicator);
        freeIndicatorView.setVisibility(stateEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void attachView(View rootView) {
        freeIndicatorView = (TextView) rootView.findViewById(R.id.selectableApp_FreeIndicatorView);
    }

    @Override
    public void updateState(App app, boolean isSelected, boolean isRefreshing) {
        // no data to bind here
    }
}
