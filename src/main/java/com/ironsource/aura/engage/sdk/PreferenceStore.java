package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A class to handle simple storing of basic types into SharedPreferences.
 */
class PreferenceStore {

    /**
     * The preferences store.
     */
    private SharedPreferences preferences;

    /**
     * Store constructor.
     *
     * @param context      A context.
     * @param storeagename The store name.
     */
    PreferenceStore(Context context, String storeagename) {
        // The application context is used so this store never keeps a shorter-lived caller context
        // reachable. MODE_PRIVATE limits the file to this app, and stores built with the same name
        // share one backing file.
        preferences = context.getApplicationContext().
                      getSharedPreferences(storeagename, Context.MODE_PRIVATE);
    }

    /**
     * Get a String value from the store.
     *
     * @param key The key to search the value by.
     * @return The value of the key, or an empty String.
     */
    public String getString(String key) {
        // A missing key yields "" rather than null, so callers cannot tell an absent key from a
        // stored empty string.
        return getString(key, "");
    }

    /**
     * Get a String value from the store.
     *
     * @param key          The key to search the value by.
     * @param defaultValue The default value to return if the key is not present.
     * @return The value of the key, or the default value.
     */
    public String getString(String key, String defaultValue) {
        // A null defaultValue is returned as null when the key is absent.
        return preferences.getString(key, defaultValue);
    }

    /**
     * Save a String value in the preference store.
     *
     * @param key   The key of the value.
     * @param value The value.
     */
    void putString(String key, String value) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString(key, value);
        // apply() updates the in-memory map at once, so later reads in this process see the value,
        // but it writes to disk asynchronously and reports no failure. Each put uses its own
        // editor, so nothing is batched.
        preferencesEditor.apply();
    }

    /**
     * Get boolean value from the preference store.
     *
     * @param key          The key of the value.
     * @param defaultValue If non existing, return this value.
     * @return The value set in the preference store.
     */
    boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Save a Boolean value in the preference store.
     *
     * @param key   The key of the value.
     * @param value The value.
     */
    void putBoolean(String key, boolean value) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean(key, value);
        preferencesEditor.apply();
    }

    /**
     * Get an int value from the preference store.
     *
     * @param key          The key of the value.
     * @param defaultValue If non existing, return this value.
     * @return The value set in the preference store.
     */
    int getInt(String key, int defaultValue) {
        // Values are typed: reading a key saved with putLong through getInt throws
        // ClassCastException instead of converting.
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Save an Integer value in the preference store.
     *
     * @param key   The key of the value.
     * @param value The value.
     */
    void putInt(String key, int value) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putInt(key, value);
        preferencesEditor.apply();
    }

    /**
     * Get an long value from the preference store.
     *
     * @param key          The key of the value.
     * @param defaultValue If non existing, return this value.
     * @return The value set in the preference store.
     */
    long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Save a Long value in the preference store.
     *
     * @param key   The key of the value.
     * @param value The value.
     */
    void putLong(String key, long value) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putLong(key, value);
        preferencesEditor.apply();
    }

    /**
     * Delete a record in the preference store.
     *
     * @param key The key of the value.
     */
    void remove(String key) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.remove(key);
        // Removing a key that is not present does nothing.
        preferencesEditor.apply();
    }
}
