package com.ironsource.apeapi.internal.util;

import android.os.SystemClock;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Time and place of the device for the client data: its time zone region, its clock, the time since
 * boot and its country.
 */
public class DeviceTimeInfo {

    /**
     * The time zone id, e.g. "Europe/Paris".
     */
    public static String getRegion() {
        return TimeZone.getDefault().getID();
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds since boot.
     */
    public static long getSince() {
        return SystemClock.elapsedRealtime();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
