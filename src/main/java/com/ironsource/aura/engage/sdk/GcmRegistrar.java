/*
 * Obtains and stores the device's GCM registration token. register does nothing when a token is
 * stored for the current app version. Otherwise, if Play Services are reported available, it
 * checks their status and fetches a token with exponential-backoff retries. It stores the token
 * with the current app version code and reports an event when the token differs from a previously
 * stored non-empty one. Failures surface as RuntimeExceptions. unregister clears the stored token
 * before asking GCM to unregister.
 */
package com.ironsource.aura.engage.sdk;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

class GcmRegistrar {

    private static final int BACKOFF_MILLI_SECONDS = 1000;

    /**
     * Backoff starts at one second and doubles after each failure. Sixteen attempts allow up to 15
     * sleeps (1 s + 2 s + … + 16,384 s = 32,767 s, about nine hours), and the calling thread
     * blocks through all of them.
     */
    private static final int MAX_ATTEMPTS = 16;

    static void register(Context context) {
        String regId = getStoredToken(context);
        // An empty value means either no token is stored or the app version changed since it was
        // stored; see getStoredToken.
        if (regId.isEmpty()) {
            if (PlayServicesCheck.isAvailable(context)) {
                checkPlayServices(context);
                try {
                    long startTime = System.nanoTime();
                    EngageLog.info("Registering with GCM...");
                    String token = fetchGcmToken(context);
                    // fetchGcmToken returns null only when the retry sleep was interrupted before
                    // a token arrived.
                    if (token == null) {
                        EngageLog.error("Failed to register with GCM server: interrupted");
                        throw new RuntimeException("Failed to register with GCM server");
                    }
                    EngageLog.logTiming("Got GCM registration token: " + token, startTime);
                    ReportEvent gcmChange = null;
                    // The previous token is read before it is overwritten, so a change can be
                    // detected. An empty previous value means first registration, which is not
                    // reported as a change.
                    String previousToken = EngagePreferences.getInstance(context).getGcmToken();
                    EngagePreferences.getInstance(context).setGcmToken(token);
                    // Storing the version code ties the token to this build, so getStoredToken
                    // forces a new registration after an app update.
                    EngagePreferences.getInstance(context).setAppVersionCode(DeviceUtils.getAppVersionCode(context));
                    if (!previousToken.isEmpty()) {
                        if (!token.equals(previousToken)) {
                            EngageLog.debug("Detected a change in GCM token");
                            gcmChange = ReportEvent.GAID_OR_LATE_CHANGED;
                            AuraEngage.getInstance().reportEvent(gcmChange, null, "GCM Token updated");
                        }
                    }
                } catch (IOException e) {
                    EngageLog.error("Failed to register with GCM server: " + e.toString());
                    throw new RuntimeException("Failed to register with GCM server", e);
                }
            }
        } else {
            EngageLog.info("Already registered with GCM server: " + regId);
        }
    }

    /**
     * Throws for any status other than success or update-required. Only the missing and disabled
     * states get a specific reason; every other code produces an empty reason.
     */
    private static void checkPlayServices(Context context) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // A pending update is still treated as available
        if (result != ConnectionResult.SUCCESS && result != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            String reason = "";
            switch (result) {
                case ConnectionResult.SERVICE_MISSING:
                    reason = "Google Play Services is missing from device";
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    reason = "Google Play Services is disabled on the device";
                    break;
                default:
                    break;
            }
            String message = "Google Play Service is unavailable. Reason: " + reason;
            EngageLog.error(message);
            throw new RuntimeException(message);
        } else {
            EngageLog.debug("Google Play Services is available");
        }
    }

    /**
     * Returns the stored token, or an empty string when no token is stored or the stored app
     * version code differs from the installed one. The stored token itself is not cleared.
     */
    private static String getStoredToken(Context context) {
        String regId = EngagePreferences.getInstance(context).getGcmToken();
        if (regId.isEmpty()) {
            EngageLog.info("GCM token not found");
            regId = "";
        } else if (EngagePreferences.getInstance(context).getAppVersionCode() != DeviceUtils.getAppVersionCode(context)) {
            EngageLog.info("App version changed");
            regId = "";
        }
        return regId;
    }

    /**
     * Tries registration up to MAX_ATTEMPTS times and rethrows the last IOException. If a sleep is
     * interrupted, it restores the interrupt flag and returns null. Attempt numbers in the log
     * start at 0.
     */
    private static String fetchGcmToken(Context context) throws IOException {
        long backoff = BACKOFF_MILLI_SECONDS;
        String token = null;
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            try {
                token = GoogleCloudMessaging.getInstance(context).register("YOUR_GCM_SENDER_ID");
                break;
            } catch (IOException e) {
                EngageLog.logException("Failed to register device with google servers (attempt " + i + " of " + MAX_ATTEMPTS +")", e);
                if (i + 1 == MAX_ATTEMPTS) {
                    throw e;
                } else {
                    try {
                        EngageLog.debug("Sleeping for " + backoff + "ms before retry");
                        Thread.sleep(backoff);
                        backoff *= 2;
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        EngageLog.warning("Thread interrupted: aborting remaining retries!");
                        break;
                    }
                }
            }
        }
        return token;
    }

    /**
     * The stored token is cleared before the network call. A failed unregister is only logged, and
     * a later register will still fetch a new token.
     */
    static void unregister(Context context) {
        String gcmToken = EngagePreferences.getInstance(context).getGcmToken();
        if (!gcmToken.isEmpty()) {
            EngagePreferences.getInstance(context).setGcmToken("");
            try {
                EngageLog.debug("Un-registering from GCM...");
                GoogleCloudMessaging.getInstance(context).unregister();
            } catch (IOException e) {
                EngageLog.error("Failed to un-register with GCM:" + e.toString());
            }
        }
    }

}
