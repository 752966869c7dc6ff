package com.ironsource.appcloud.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Type;

/**
 * SharedPreferences stored for caching purposes.
 * The following are stored in these prefs:
 * <pre>
 * <table>
 *     <tr>
 *         <td><b>Key Name</b></td>
 *         <td><b>Description</b></td>
 *     </tr>
 *     <tr>
 *         <td>com.ironsource.appcloud.analytics.INSTALL_REFERRER</td>
 *         <td>the install referrer information. (stored by {@link ReferrerReceiverHelper})</td>
 *     </tr>
 *     <tr>
 *         <td>com.ironsource.appcloud.analytics.PREF_KEY_SAVED_USER_WITH_TOKEN_<code>app_token</code></td>
 *         <td>cached {@code User} object for app token {@code app_token}</td>
 *     </tr>
 *     <tr>
 *         <td>com.ironsource.appcloud.analytics.PREF_KEY_SAVED_SESSION_WITH_TOKEN_<code>app_token</code></td>
 *         <td>cached {@code Session} object for app token {@code app_token}</td>
 *     </tr>
 * </table>
 * </pre>
 */
class CachePrefs {
    private static SharedPreferences getPrefs(Context context) {
        // One private preferences file holds the referrer and the user and session of every app
        // token; entries are kept apart by the token suffix in their keys.
        return context.getSharedPreferences("AppCloudAnalyticsPrefs", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Never null for an absent key; the empty string is the default.
        return getStringOrDefault(context, key, "");
    }

    public static String getStringOrDefault(Context context, String key, String defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply() writes to disk asynchronously while the in-memory preferences see the value at
        // once.
        editor.apply();
    }

    public static void putObject(Context context, String key, Object object) {
        if (object == null) {
            // Null is rejected so a cached entry always holds a serialized object.
            throw new IllegalArgumentException("Cannot put 'null' object into preferences");
        }
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, Utils.toJson(object));
        editor.apply();
    }

    public static <T> T getObject(Context context, String key, Type typeOfT) {
        SharedPreferences prefs = getPrefs(context);
        // A missing key passes null to Gson, which yields null; malformed JSON also yields null,
        // so callers treat both as no cache.
        return Utils.fromJson(prefs.getString(key, null), typeOfT);
    }

}
