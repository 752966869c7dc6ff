package com.ironsource.appmanager.app;

import android.text.TextUtils;

import com.ironsource.apeapi.internal.util.PackageUtils;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.logging.Logger;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Provides global app attributes that uniquely identify a device which uses our app.
 */
public class AppIdentity {

    private static boolean mIsFirstRun;

    public static String getUuid() {
        return Prefs.getInstance().getString("com.ironsource.appmanager.PREF_UUID", "");
    }

    /**
     * Reads the install source from SharedPreferences.
     *
     * @return The install source, or null if it isn't set.
     */
    public static String getInstallSource() {
        final String storedInstallSource = Prefs.getInstance().getString("com.ironsource.appmanager.PREF_INSTALL_SOURCE", null);
        return (storedInstallSource != null) ? storedInstallSource : null;
    }

    public static int getUserTestId() {
        return Prefs.getInstance().getInt("com.ironsource.appmanager.PREF_USER_TEST_ID", -1);
    }

    /**
     * Saves the first run values on the first run.
     * <p/>
     * Initializes the current internal uuid and user test id when needed.
     * <p/>
     * Decides from where we were installed and saves it to prefs when not yet set.
     */
    public static void initialize() {
        // A missing flag counts as a first run. The flag is cleared just below, so this block runs
        // again only if preferences are cleared.
        mIsFirstRun = Prefs.getInstance().getBoolean("com.ironsource.appmanager.PREF_IS_FIRST_RUN", true);
        Logger.debug("mIsFirstRun:" + mIsFirstRun);

        if (mIsFirstRun) {
            Logger.debug("setting first run values");

            Prefs.getInstance().putBoolean("com.ironsource.appmanager.PREF_IS_FIRST_RUN", false);
            int currentVersionCode = PackageUtils.getAppVersionCode(MainApplication.getContext());
            Prefs.getInstance().putInt("com.ironsource.appmanager.PREF_KEY_FIRST_RUN_VERSION_CODE", currentVersionCode);
            Logger.debug("currentVersionCode:" + currentVersionCode);

            Prefs.getInstance().putBoolean("com.ironsource.appmanager.PREF_KEY_PRIMARY_ACTIVITY_ENABLED_IN_MANIFEST_FIRST_RUN_VALUE",
                MainApplication.getContext().getResources().getBoolean(R.bool.is_primary_flow_activity_enabled_in_manifest));

            long currentTimeMillis = System.currentTimeMillis();
            Prefs.getInstance().putLong("com.ironsource.appmanager.PREF_KEY_FIRST_RUN_TIME_STAMP", currentTimeMillis);
            Logger.debug("firstRunTimestamp:" + currentTimeMillis);
        }

        // The uuid and user test id are checked apart from the first-run flag, so either is
        // regenerated whenever it is missing, even on later runs.
        if (TextUtils.isEmpty(getUuid())) {

            String uuid = UUID.randomUUID().toString();
            Prefs.getInstance().putString("com.ironsource.appmanager.PREF_UUID", uuid);
        }

        int userTestId = getUserTestId();

        if (userTestId == -1) {
            // nextInt(1000) gives 0..999, so the id is 1..1000 and never equals the -1 "unset"
            // marker.
            userTestId = new SecureRandom().nextInt(1000) + 1;
            Prefs.getInstance().putInt("com.ironsource.appmanager.PREF_USER_TEST_ID", userTestId);
        }

        Logger.debug("generated userTestId: " + userTestId);

        // Use the last set value for installSource.
        String installSource = getInstallSource();

        // if it's still null, let's compute one.
        if (installSource == null) {
            // Computed once and persisted. Later runs keep the stored source even if device
            // support changes.
            installSource = (FeatureGate.deviceSupport.isDeviceSupported()) ? "FOTA" : "pre-install";
            Prefs.getInstance().putString("com.ironsource.appmanager.PREF_INSTALL_SOURCE", installSource);
        }
    }
}
