package com.ironsource.appmanager.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;

import com.ironsource.apeapi.internal.util.CommonUtils;

public class StatusBarUtils {

    /**
     * Requires API level 21.
     * @param activity the activity to which the status bar is part of.
     * @return the actual status bar color.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getStatusBarColor(Activity activity) {
        // No API level check is made here, so callers must ensure API 21 or higher.
        final Window window = activity.getWindow();
        return window.getStatusBarColor();
    }

    /**
     * When API level is below 21 it has no effect.
     * @param activity the activity to which the status bar is part of.
     * @param color sets the status bar to this color.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor(Activity activity, int color) {
        // @TargetApi only silences lint and does not guard the call, so the runtime check is what
        // keeps older devices from reaching setStatusBarColor. A null activity is ignored.
        if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) && activity != null) {
            final Window window = activity.getWindow();
            window.setStatusBarColor(color);
        }
    }
}
