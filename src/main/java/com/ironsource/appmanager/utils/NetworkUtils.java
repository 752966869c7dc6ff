package com.ironsource.appmanager.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {

    public static boolean isWifiConnected(Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Maker, model and OS of the device, then the active network's type and extra info (the Wi-Fi
     * network's name or the mobile APN), e.g. "Acme Phone 1 (Android 9) WIFI "office"".
     */
    public static String getDeviceInfo(Context context) {
        String info = Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
        final NetworkInfo network = getActiveNetworkInfo(context);
        if (network != null) {
            info += " " + network.getTypeName() + " " + network.getExtraInfo();
        }
        return info;
    }

    public static boolean isDownloadManagerEnabled(Context context) {
        return AppUtils.isDownloadManagerEnabled(context);
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
