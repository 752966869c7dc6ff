package com.ironsource.aura.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Describes the active network for the client descriptor and analytics.
 */
public class ConnectivityUtil {

    /**
     * "wifi", "mobile 2g/3g/4g" (or "mobile" when the class is unknown), the type name of any other
     * network, or "" when there is none. Never null.
     */
    public static String getNetworkTypeAndClass(Context context) {
        NetworkInfo info = Utils.getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                String networkClass = getMobileNetworkClass(info.getSubtype());
                return networkClass.isEmpty() ? "mobile" : "mobile " + networkClass;
            default:
                return info.getTypeName() != null ? info.getTypeName().toLowerCase(java.util.Locale.ROOT) : "";
        }
    }

    private static String getMobileNetworkClass(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            default:
                return "";
        }
    }
}
