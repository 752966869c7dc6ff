/*
 * Wraps PackageManager lookups for the current app or a named package: version code and name, an
 * installation check, the icon and launching. A missing package does not throw out of these
 * methods; each one returns a fallback instead (-1, an empty string, false or null) or does
 * nothing.
 */
package com.ironsource.apeapi.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;

public class PackageUtils {

    public static int getAppVersionCode(Context context) {
        // Shares the -1 fallback of getVersionCodeForPackage when the app's own package is not
        // found.
        return getVersionCodeForPackage(context, context.getPackageName());
    }

    public static String getAppVersionName(Context context) {
        String result = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            // returns the empty default
        }
        return result;
    }

    public static int getVersionCodeForPackage(Context context, String packageName) {
        int result = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            result = packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            // returns -1 when the package is not found
        }
        return result;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean validPackage;

        PackageManager packageManager = context.getPackageManager();
        try {
            // The returned info is discarded; only whether the lookup throws decides the result.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            validPackage = true;

        } catch (NameNotFoundException e) {
            validPackage = false;
        }

        return validPackage;
    }


    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // Falls through to the null return both when the package is missing and when the info
            // is null.
            if (info != null) {
                return info.loadIcon(pm);
            }
        } catch (NameNotFoundException ne) {
            ne.printStackTrace();
        }

        return null;
    }

    public static void launchApp(Context context, String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launcher entry yields no intent, and the call then does nothing.
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
    }
}
