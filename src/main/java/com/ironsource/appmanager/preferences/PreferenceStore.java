package com.ironsource.appmanager.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Typed get/put over one SharedPreferences file. Stores built with the same file name share its
 * values. Lists and objects are kept as Gson JSON strings.
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context, String fileName) {
        this.preferences = context.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        putInt(key, value, false);
    }

    /**
     * With commitNow the value is written to disk before this returns; otherwise in the background.
     */
    public void putInt(String key, int value, boolean commitNow) {
        save(preferences.edit().putInt(key, value), commitNow);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public List<String> getStringList(String key, List<String> defaultValue) {
        List<String> list = (List<String>) getObject(key, new TypeToken<List<String>>() {
        }.getType());
        return list != null ? list : defaultValue;
    }

    public void putStringList(String key, List<String> value) {
        putObject(key, value, false);
    }

    /**
     * Returns null when nothing is stored under key.
     */
    public Object getObject(String key, Type type) {
        String json = preferences.getString(key, null);
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public void putObject(String key, Object value, boolean commitNow) {
        save(preferences.edit().putString(key, new Gson().toJson(value)), commitNow);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    private static void save(SharedPreferences.Editor editor, boolean commitNow) {
        if (commitNow) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
