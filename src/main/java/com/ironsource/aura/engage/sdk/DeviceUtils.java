package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.UUID;

/**
 * Utilities class to get device data details.
 */
class DeviceUtils {

    /**
     * Generate a new random UUID.
     *
     * @return The generated UUID.
     */
    static synchronized String generateUuid() {
        // Produces the canonical 36-character hyphenated form of a random version 4 UUID.
        return String.valueOf(UUID.randomUUID());
    }

    /**
     * This method return the manufacturer of the device.
     *
     * @return The manufacture of the device.
     */
    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * This method return the model of the device.
     *
     * @return The model of the device.
     */
    static String getModel() {
        return Build.MODEL;
    }

    /**
     * This method return the OS version the device is running.
     *
     * @return The version of the OS.
     */
    static String getOsVersion() {
        // The result is RELEASE plus "." and SDK_INT when a VERSION_CODES constant equals SDK_INT.
        // For example, RELEASE "11" with SDK_INT 30 gives "11.30". With no matching constant, only
        // RELEASE is returned.
        StringBuilder osVersion = new StringBuilder();
        osVersion.append(Build.VERSION.RELEASE);

        Field[] fields = Build.VERSION_CODES.class.getFields();
        if (fields != null) {
            for (Field field : fields) {
                if (field != null) {
                    int fieldValue = -1;

                    try {
                        // For a static field the object argument is ignored. A field that cannot
                        // be read as int is logged and leaves -1, which never matches SDK_INT.
                        fieldValue = field.getInt(new Object());
                    } catch (RuntimeException | IllegalAccessException e) {
                        EngageLog.error(e.getMessage());
                    }

                    if (fieldValue == Build.VERSION.SDK_INT) {
                        osVersion.append(".").append(fieldValue);
                        // The appended number is SDK_INT itself, so which matching constant is
                        // found first does not change the result.
                        break;
                    }
                }
            }
        }

        return osVersion.toString();
    }


    /**
     * Get the Network Operator name.
     *
     * @param context The context.
     * @return Network Operator name.
     */
    static String getNetworkOperatorName(Context context) {
        if (context == null) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Devices without a telephony service get "".
        return (tm != null) ? tm.getNetworkOperatorName() : "";
    }

    /**
     * Get current Application package name.
     *
     * @param context The context.
     * @return The Application name.
     */
    static String getPackageName(Context context) {
        if (context == null) {
            return "";
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A null context gives "" but missing application info gives placeholder text, so callers
        // see two different fallbacks.
        return (applicationInfo == null) ? "Unknown package name" : applicationInfo.packageName;
    }

    /**
     * Get the current application version name.
     *
     * @param context The context.
     * @return Application version name.
     */
    static String getAppVersionName(Context context) {
        if (context == null) {
            return "";
        }

        if (TextUtils.isEmpty(context.getPackageName())) {
            return "";
        }

        if (context.getPackageManager() == null) {
            return "";
        }

        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            EngageLog.error(((e != null) ? e.getMessage() : "Could not get package name"));
        } catch (Exception e) {
            EngageLog.error(((e != null) ? e.getMessage() : "Could not get application version code"));
        }

        // versionName may itself be null even when the package info was found.
        return ((packageInfo != null) ? packageInfo.versionName : "Unknown application version");
    }

    /**
     * Get the current application version code.
     *
     * @param context The context.
     * @return Application version code.
     */
    static int getAppVersionCode(Context context) {
        // Unlike the sibling lookups, nothing is swallowed here. A null context throws
        // NullPointerException, and NameNotFoundException is rethrown unchecked.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Get device screen width.
     *
     * @param context The context.
     * @return Device screen width.
     */
    static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics cover the whole display, including system bars. Width and height swap with
        // the current orientation.
        display.getRealMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Get device screen height.
     *
     * @param context The context.
     * @return Device screen height.
     */
    static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Get the application language.
     *
     * @return 2 characters long string representing the language.
     */
    static String getLanguage() {
        Locale locale = Locale.getDefault();

        if (locale == null) {
            return "";
        }

        String language = locale.getLanguage();
        return (TextUtils.isEmpty(language)) ? "" : language;
    }

    /**
     * Return when the application was first installed.
     *
     * @param context The context.
     * @return the application first install time.
     */
    static long getFirstInstallTime(Context context) {
        // -1 means unknown for every failure path. A real value is milliseconds since the epoch.
        long firstInstallTime = -1;

        if (context == null) {
            return firstInstallTime;
        }

        String packageName = context.getPackageName();

        if (TextUtils.isEmpty(packageName)) {
            return firstInstallTime;
        }

        PackageManager packageManager = context.getPackageManager();

        if (packageManager == null) {
            return firstInstallTime;
        }

        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                firstInstallTime = packageInfo.firstInstallTime;
            }
        } catch (PackageManager.NameNotFoundException e) {
            EngageLog.error(((e != null) ? e.getMessage() : "Could not get package name"));
        } catch (Exception e) {
            EngageLog.error(((e != null) ? e.getMessage() : "Could not get first install time"));
        }

        return firstInstallTime;
    }

    /**
     * Return when the component was last updated.
     *
     * @param context The context.
     * @return the application has last updated.
     */
    static long getLastUpdateTime(Context context) {
        // -1 means unknown for every failure path. A real value is milliseconds since the epoch.
        long lastUpdatetime = -1;

        if (context == null) {
            return lastUpdatetime;
        }

        String packageName = context.getPackageName();

        if (TextUtils.isEmpty(packageName)) {
            return lastUpdatetime;
        }

        PackageManager packageManager = context.getPackageManager();

        if (packageManager == null) {
            return lastUpdatetime;
        }

        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                lastUpdatetime = packageInfo.lastUpdateTime;
            }
        } catch (PackageManager.NameNotFoundException e) {
            EngageLog.error(((e != null) ? e.getMessage() : "Could not get package name"));
        } catch (Exception e) {
            EngageLog.error(((e != null) ? e.getMessage() : "Could not get last update time"));
        }

        return lastUpdatetime;
    }

    /**
     * Get the Mobile Network Code (MNC).
     *
     * @param context The context.
     * @return MNC.
     */
    static String getMobileNetworkCode(Context context) {
        if (context == null) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return "";
        }

        // The operator string is MCC followed by MNC. For example, "310260" gives MCC "310" and
        // MNC "260", while "3102" gives MNC "2".
        String mobileData = tm.getNetworkOperator();

        if (TextUtils.isEmpty(mobileData)) {
            return "";
        }

        // A string of exactly 3 characters passes this check and yields "".
        if (mobileData.length() >= 3) {
            return mobileData.substring(3);
        } else {
            return "";
        }
    }

    /**
     * Get the Mobile Country Code (MCC).
     *
     * @param context The context.
     * @return MCC.
     */
    static String getMobileCountryCode(Context context) {
        if (context == null) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return "";
        }

        String mobileData = tm.getNetworkOperator();

        if (TextUtils.isEmpty(mobileData)) {
            return "";
        }

        // The first three characters are the country code, so any string of 3 or more characters
        // yields them.
        if (mobileData.length() >= 3) {
            return mobileData.substring(0, 3);
        } else {
            return "";
        }
    }
}
