package com.ironsource.aura.engage.sdk;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Whether Google Play Services can serve push registration, by the rule of
 * GcmRegistrar.checkPlayServices: available, or available with an update pending.
 */
class PlayServicesCheck {

    static boolean isAvailable(Context context) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean available = result == ConnectionResult.SUCCESS || result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        if (!available) {
            EngageLog.warning("Google Play Services is unavailable (result " + result + ") - skipping GCM registration");
        }
        return available;
    }
}
