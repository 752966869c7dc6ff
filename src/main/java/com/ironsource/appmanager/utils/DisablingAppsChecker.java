package com.ironsource.appmanager.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.internal.util.PackageUtils;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;

/**
 * Handles all checks regarding finding certain disabling native apps
 *
 */
public class DisablingAppsChecker {

    /**
     * Checks if there are apps found that may disable the post-oobe elements that relay on it.<br/>
     * if so, a flag will be turned on and the result of the check is saved. This check only occurs once
     */
    public static boolean hasDisablingApps() {
        // only check on the first call, afterwards just return the saved result
        if (Prefs.getInstance().getBoolean("com.ironsource.appmanage.PREF_IS_FIRST_DISABLING_APPS_CHECK", true)) {
            // The first-check flag is cleared before the scan runs. A parse failure or an empty
            // package list therefore still counts as the one check, and later calls only read the
            // stored result.
            Prefs.getInstance().putBoolean("com.ironsource.appmanage.PREF_IS_FIRST_DISABLING_APPS_CHECK", false);

            final String packageList = APEAPIManager.INSTANCE.getFeeds().getString(OobeSettings.ConfigKeys.POST_OOBE_DISABLING_PACKAGES);
            if (!TextUtils.isEmpty(packageList)) {
                String[] disablingArray = null;

                final Gson gson = new Gson();
                try {
                    // A malformed list is logged and then handled as if no disabling apps were
                    // configured.
                    disablingArray = gson.fromJson(packageList, String[].class);
                } catch (JsonSyntaxException e) {
                    Logger.error("failed to parse json string: " + packageList);
                    Logger.logException(e);
                }
                if (disablingArray != null) {
                    Context context = MainApplication.getContext();
                    for (String disablingPackage : disablingArray) {
                        final boolean isPackageInstalled = PackageUtils.isPackageInstalled(context, disablingPackage);

                        if (isPackageInstalled) {
                            // Only a positive result is ever written. When nothing is installed,
                            // the stored flag keeps its default of false.
                            Prefs.getInstance().putBoolean("com.ironsource.appmanage.PREF_HAS_DISABLING_APPS", true);
                            Logger.debug("disabling application found");
                            return true;
                        }
                    }
                }
            }
        }

        // This is reached on every call after the first. It is also reached on a first call that
        // found no installed package.
        return Prefs.getInstance().getBoolean("com.ironsource.appmanage.PREF_HAS_DISABLING_APPS", false);
    }
}
