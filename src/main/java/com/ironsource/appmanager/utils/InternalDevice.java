package com.ironsource.appmanager.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.logging.Logger;

/**
 * Contains logic for checking if the app is currently running on an internal test device.
 */
public final class InternalDevice {

    public static String[] INTERNAL_DEVICE_MARKERS = {
            "ACME-CORP"
    };

    /**
     * Determines if the app is currently running on an internal test device.
     * @return true if the device info contains one of the internal markers, false if it doesn't.
     */
    public static boolean isInternalTestDevice() {
        boolean isInternal = false;
        // Null or empty device info counts as not internal. Each marker is matched as a
        // case-sensitive substring.
        final String info = NetworkUtils.getDeviceInfo(MainApplication.getContext());
        if (!TextUtils.isEmpty(info)) {
            for (String internalStr : INTERNAL_DEVICE_MARKERS) {
                if (info.contains(internalStr)) {
                    isInternal = true;
                    break; // one match is enough
                }
            }
        }
        Logger.info("isInternalTestDevice = " + isInternal);
        return isInternal;
    }

    public static String getDebugInfo() {
        return "";
    }

    public static boolean isTestModeEnabled(Context context) {
        return false;
    }
}
