/*
 * Static helpers for the analytics classes: an SDK level check, the default time zone's hour
 * offset, null-tolerant equals and hash used by User, a map put that skips nulls, and JSON
 * conversion through one shared Gson for the preferences cache.
 */
package com.ironsource.appcloud.analytics;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * Utilities class
 */
class Utils {

    private static Gson gson = new Gson();

    private static final X500Principal debugPrincipal =
            new X500Principal("CN=Android Debug,O=Android,C=US");

    public static boolean isSdkAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }


    public static int getTimezoneOffsetHours() {
        // Integer division truncates toward zero: a +5:30 zone (19,800,000 ms) gives 5, and -3:30
        // gives -3.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        if (a == null && b == null) {
            return true;
        }
        // Reached only when at least one is non-null; the XOR is false here only when both are
        // non-null, so a is non-null when equals is called.
        if (!(a == null ^ b == null)) {
            return a.equals(b);
        } else {
            return false;
        }
    }

    public static int hashCodeNullSafe(Object a) {
        return a == null ? 1 : a.hashCode();
    }

    public static <K, V> void putIfNotNull(Map<K, V> map, K key, V value) {
        if (value != null) {
            map.put(key, value);
        } else {
            ACALog.debug("Skipping null value for key " + key, ACALog.Scope.DEV);
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }


    /**
     * Malformed JSON is logged and gives null, which loadSession and loadUser treat as no cached
     * object.
     */
    public static <T> T fromJson(String json, Type typeOfT) {
        T result = null;
        try {
            result = gson.fromJson(json, typeOfT);
        } catch (JsonSyntaxException e) {
            ACALog.error("Failed to retrieve " + typeOfT + " from cache: " + e.getMessage(), ACALog.Scope.DEV);
        }
        return result;
    }
}
