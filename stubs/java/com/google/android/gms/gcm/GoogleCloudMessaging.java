/*
 * Stand-in for Google Play services' Google Cloud Messaging client (com.google.android.gms.gcm),
 * which no reachable registry serves. Instead of asking Google's servers, register() makes a
 * registration id on the device (random, UUID-based) and keeps it per sender id in the app's
 * SharedPreferences, so the same senders get the same id until unregister() drops it. Only the
 * members the project calls are here.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String PREFS = "gms_gcm_stand_in";
    private static GoogleCloudMessaging instance;

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String key = "regId." + TextUtils.join(",", senderIds);
        String regId = prefs.getString(key, null);
        if (regId == null) {
            regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, regId).commit();
        }
        return regId;
    }

    public synchronized void unregister() throws IOException {
        prefs.edit().clear().commit();
    }
}
