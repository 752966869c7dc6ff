package com.ironsource.appmanager.selfupdate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.apeapi.internal.util.PackageUtils;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings.ConfigKeys;
import com.ironsource.appmanager.utils.NetworkUtils;
import com.ironsource.appmanager.utils.PreferencesManager;

/**
 * Downloads the newer version of the app that remote config names (AppHelpers.SelfUpdateDownloader);
 * {@link #startIfNeeded(Context)} is called from the app's preparation.
 */
public class SelfUpdateService extends Service {

    /**
     * Starts the download when remote config names a higher version code with a URL, the network
     * is allowed (metered only if the config allows it) and no self-update is already running.
     * Returns whether it started.
     */
    public static boolean startIfNeeded(Context context) {
        final RemoteConfig feeds = APEAPIManager.INSTANCE.getFeeds();
        final int remoteVersionCode = feeds.get(ConfigKeys.REMOTE_VERSION_CODE);
        final String url = feeds.get(ConfigKeys.REMOTE_VERSION_URL);
        final boolean overMeteredAllowed = feeds.get(ConfigKeys.REMOTE_VERSION_UPDATE_OVER_METERED_NETWORK_ALLOWED);
        final int versionCode = PackageUtils.getAppVersionCode(context);
        Logger.debug("remote version code " + remoteVersionCode + ", installed " + versionCode);

        if (remoteVersionCode <= versionCode || TextUtils.isEmpty(url)
                || (!overMeteredAllowed && !NetworkUtils.isWifiConnected(context))
                || PreferencesManager.getInstance().getBoolean("com.ironsource.PREF_SELF_UPDATE_IS_CURRENTLY_IN_PROGRESS", false)) {
            return false;
        }
        PreferencesManager.getInstance().putBoolean("com.ironsource.PREF_SELF_UPDATE_IS_CURRENTLY_IN_PROGRESS", true);
        final Intent intent = new Intent(context, SelfUpdateService.class);
        intent.putExtra("com.ironsource.EXTRA_LATEST_APK_VERSION_URL", url);
        intent.putExtra("com.ironsource.EXTRA_LATEST_APK_VERSION_SIGNATURE", feeds.get(ConfigKeys.REMOTE_VERSION_SIGNATURE));
        context.startService(intent);
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppHelpers.SelfUpdateDownloader.startDownload(intent, this);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
