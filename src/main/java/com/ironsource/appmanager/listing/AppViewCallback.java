package com.ironsource.appmanager.listing;

import android.view.View;

import com.ironsource.apeapi.model.App;

/**
 * One part of an app tile: finds its views in the tile, refreshes them and binds an app to them.
 */
public interface AppViewCallback {
    void onRefresh();

    void attachView(View rootView);

    void updateState(App app, boolean isSelected, boolean isRefreshing);
}
