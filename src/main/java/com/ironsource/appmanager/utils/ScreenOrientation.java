package com.ironsource.appmanager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.logging.Logger;

/**
 * A class to restrict app orientations accordingly
 *
 */
public class ScreenOrientation {
    /**
     * Only phones are forced to portrait. On tablets, the orientation the activity already
     * requested is left unchanged. The tablet flag is a boolean resource, so it follows resource
     * qualifiers.
     */
    public static void lockPortraitIfPhone(Activity activity) {
        // Are we a tablet?
        final boolean isPhone = !activity.getResources().getBoolean(R.bool.is_device_tablet);

        Logger.debug("Locking orientation to portrait: " + isPhone);
        if (isPhone) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns the appropriate width for the app feed items.<br/>
     * If the device is a phone, The width will be the screen width in pixels.<br/>
     * If it is a tablet, the width will be match parent.
     *
     * @param context The application context
     * @return The appropriate width for the app feed items
     */
    public static int getFeedWidth(Context context) {
        final boolean isTablet = context.getResources().getBoolean(R.bool.is_device_tablet);
        // On tablets this returns MATCH_PARENT (-1), not a pixel width. Callers that pass it as an
        // image width get no width resize.
        return isTablet ? ViewGroup.LayoutParams.MATCH_PARENT : ScreenUtils.getScreenWidth(MainApplication
                .getContext());
    }
}
