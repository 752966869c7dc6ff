package com.ironsource.apeapi.device;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM and network operator of the device, read from the TelephonyManager once a SIM is ready.
 */
public class CarrierInfo {

    public static boolean isAvailable(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static String getSimMarketingName(Context context) {
        return getTelephonyManager(context).getSimOperatorName();
    }

    public static String getSimOperator(Context context) {
        return getTelephonyManager(context).getSimOperator();
    }

    public static String getNetworkMarketingName(Context context) {
        return getTelephonyManager(context).getNetworkOperatorName();
    }

    public static String getNetworkOperator(Context context) {
        return getTelephonyManager(context).getNetworkOperator();
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
