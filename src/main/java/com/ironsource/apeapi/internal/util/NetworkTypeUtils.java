package com.ironsource.apeapi.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The device's active network: its type ("wifi", "mobile"), and for reports the type with its
 * subtype (e.g. "mobile - LTE").
 */
public class NetworkTypeUtils {

    /**
     * Null when there is no active network.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? null : info.getTypeName().toLowerCase(Locale.US);
    }

    public static String getNetworkInfo(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            return null;
        }
        String type = info.getTypeName().toLowerCase(Locale.US);
        return TextUtils.isEmpty(info.getSubtypeName()) ? type : type + " - " + info.getSubtypeName();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
