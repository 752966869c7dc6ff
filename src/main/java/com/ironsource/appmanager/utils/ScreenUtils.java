package com.ironsource.appmanager.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * A class for screen utilities-related functions
 *
 */
public class ScreenUtils {

    /**
     * Scale the original size in pixels according to the density of the screen of the device
     *
     * @param context  Application context
     * @param origSize The original size to be scaled
     * @param baseDensity The reference density to scale by
     * @return The scaled size
     */
    public static int scaleForDensity(Context context, int origSize, int baseDensity) {
        final int currentDensity = context.getResources().getDisplayMetrics().densityDpi;
        // Rounds half up using integer math. For example, 100 px from 160 to 240 dpi gives (24000
        // + 80) / 160 = 150. The product origSize * currentDensity must fit in an int.
        if (baseDensity != currentDensity) {
            // equivalent to Math.round(origSize * currentDensity / (float)baseDensity)
            return ((origSize * currentDensity) + (baseDensity >> 1)) / baseDensity;
        } else {
            return origSize;
        }
    }

    /**
     * Convert a value in dp to pixels according to the screen's density
     *
     * @param context The application context
     * @param dp      The dp value to convert
     * @return The dp value converted to pixels
     */
    public static float dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().densityDpi;
        // DENSITY_DEFAULT is 160, so at 480 dpi, 10 dp becomes 30 px. The float density keeps the
        // division from truncating.
        return dp * (density / DisplayMetrics.DENSITY_DEFAULT);
    }
    
    /**
     * Retrieve the device's width in pixels via a context
     * @param context Application context
     * @return The device's width, in pixels
     */
    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }
    
    /**
     * Retrieve the device's height in pixels via a context
     * @param context Application context
     * @return The device's height, in pixels
     */
    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }
    
    /**
     * Get the current display metrics from the packages' display
     * @param context Application context
     * @return The display metrics used by this package
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager windowManager = 
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A new DisplayMetrics is filled on each call, so width and height reflect the display at
        // call time and are never cached.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }
}
