package com.ironsource.appmanager.listing;

import android.content.Context;

import com.ironsource.apeapi.model.App;

/**
 * Receives the user's actions on an app tile.
 */
public interface AppStateListener {
    /**
     * The tile's check box was toggled to isSelected; returns whether the new state is taken.
     */
    boolean onAppAction(Context context, App app, boolean isSelected);

    /**
     * The tile itself was tapped.
     */
    void onAppChanged(App app);
}
