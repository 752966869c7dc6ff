package com.ironsource.appmanager.utils;

import com.ironsource.appmanager.preferences.PreferenceStore;

/**
 * Another name for the app's preference store: see Prefs.
 */
public class PreferencesManager {

    public static PreferenceStore getInstance() {
        return Prefs.getInstance();
    }
}
