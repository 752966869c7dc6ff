package com.ironsource.appmanager.utils;

import android.app.Activity;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;

public class AccessibilityHelper {

    /**
     * When an accessibility service is on and the config does not allow the post-OOBE flow in
     * accessibility mode, completes the flow (reason 3, accessibility not supported) and finishes
     * the activity.
     *
     * @return whether the activity was finished.
     */
    public static boolean finishIfAccessibilityEnabled(Activity activity) {
        final AccessibilityManager manager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()
                && !APEAPIManager.INSTANCE.getFeeds().getBoolean(OobeSettings.ConfigKeys.POST_OOBE_ENABLED_IN_ACCESSIBILITY_MODE)) {
            Logger.info("accessibility is enabled, finishing");
            PostOOBEFlowRegistry.getInstance().completeFlow(3);
            activity.finish();
            return true;
        }
        return false;
    }
}
