/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common), which
 * no reachable registry serves. The other Play services stand-ins (analytics, gcm) run on the
 * device itself, so availability answers that the services are there.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
