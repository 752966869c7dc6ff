package com.ironsource.appmanager.utils;

import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.preferences.PreferenceStore;

/**
 * The app's preference store. getInstance, getPreferenceStore and getStore (and
 * PreferencesManager.getInstance) all answer with the same file, so a value written through one is
 * read through the others.
 */
public class Prefs {

    private static final String PREFS_FILE_NAME = "com.ironsource.appmanager.PREFS";

    public static PreferenceStore getInstance() {
        return new PreferenceStore(MainApplication.getContext(), PREFS_FILE_NAME);
    }

    public static PreferenceStore getPreferenceStore() {
        return getInstance();
    }

    public static PreferenceStore getStore() {
        return getInstance();
    }
}
