package com.ironsource.aura.engage.sdk;

import android.text.TextUtils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Utilities class to work with types within the system.
 */
class TypeUtils {

    /**
     * Get the time zone offset.
     *
     * @return The offset value - in hours.
     */
    static int getTimeZoneOffsetHours() {
        int offset = -1;

        try {
            // The offset includes daylight saving in effect now. Integer division truncates toward
            // zero, so +5:30 gives 5 and -3:30 gives -3. The failure value -1 is indistinguishable
            // from a real UTC-1 offset.
            offset = TimeZone.getDefault().getOffset(new Date().getTime()) / (
                         1000 * 60 * 60);
        } catch (Exception e) {
            EngageLog.error(e.getMessage());
        }

        return offset;
    }

    /**
     * Check if a string which has formatted representation can be parsed as a class.
     * Types other than the numeric ones are accepted for any non-empty string.
     *
     * @param type   The required type.
     * @param string The string supposed to hold the formatted value.
     * @return True if the string can be parsed as the class type.
     */
    static boolean isParsableAs(Class<?> type, String string) {
        // A null or empty string is false for every type. A failed parse skips ret = true.
        // Integer.parseInt rejects both "1.0" and "3000000000", the latter being beyond int range.
        boolean ret = false;

        try {
            if (!TextUtils.isEmpty(string)) {
                if (type == double.class || type == Double.class) {
                    Double.parseDouble(string);
                } else if (type == int.class || type == Integer.class) {
                    Integer.parseInt(string);
                } else if (type == float.class || type == Float.class) {
                    Float.parseFloat(string);
                } else if (type == long.class || type == Long.class) {
                    Long.parseLong(string);
                }
                ret = true;
            }
        } catch (Exception e) {
            EngageLog.error(e.getMessage());
        }

        return ret;
    }
}
