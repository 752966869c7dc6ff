/*
 * Wraps one private SharedPreferences file, named by the namespace, behind boolean and long
 * setters, a long getter and getAll. Each put opens its own editor and calls apply, so the value
 * is visible to readers at once while the disk write happens in the background.
 */
package com.ironsource.apeapi.internal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PreferenceStorage {
    private SharedPreferences preferences;

    public PreferenceStorage(Context context, String namespace) {
        this.preferences = context.getSharedPreferences(namespace, Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public long getLong(String key , long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public Map<String,  ?> getAll(){
        return preferences.getAll();
    }

}
