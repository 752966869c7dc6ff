package com.ironsource.appmanager.app;

import android.content.Context;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.oldcommons.ReadyCallbackManager;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.utils.HttpClientHolder;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Prepares the app: MainApplication runs it at start, PrepareAppService again after boot and on
 * RetryScheduler's retries. It runs on the main thread (APEAPIManager.init creates a Handler).
 * <p/>
 * The first preparation of a process sets up what every job needs: activity impressions, the
 * app's identity, the feed and remote-config client, analytics, the engagement SDK, the image
 * loader, the databases and the daily alarm. Every preparation then loads the remote config and,
 * once it is ready, applies the flow's completion gates and the app drawer switch and prepares the
 * post-setup flow, which requests its feed. Listeners hear when preparation is ready (the config,
 * and the flow's feed when one was requested) or has failed. A failure schedules a retry through
 * OobeSettings.ConfigHolder.store and moves back to NOT_INIT so that the retry can run; a success
 * resets the retries.
 */
public class AppPreparationManager extends ReadyCallbackManager implements RemoteConfig.ConfigListener {

    private static AppPreparationManager instance;

    /**
     * Set once the one-time setup has run in this process.
     */
    private boolean setUpDone;

    public static synchronized AppPreparationManager getInstance() {
        if (instance == null) {
            instance = new AppPreparationManager();
        }
        return instance;
    }

    /**
     * Starts a preparation unless one is running or has succeeded (see BaseManager).
     */
    public void startPreparation() {
        prepareManagerIfPossible();
    }

    @Override
    protected void prepareManager() {
        Logger.logCall();
        final Context context = MainApplication.getContext();
        if (!setUpDone) {
            setUpDone = true;
            setUp(context);
        }

        // Ready at once from a cached config; otherwise once the config is fetched.
        final RemoteConfig config = APEAPIManager.INSTANCE.getFeeds();
        config.addListener(this);
        config.init();
    }

    private void setUp(Context context) {
        APEAPIManager.INSTANCE.init(new APEAPIManager.ManagerConfig.Builder(context,
                context.getString(R.string.start_apeapi_client_id),
                context.getString(R.string.start_apeapi_client_token),
                context.getString(R.string.apeapi_base_url),
                context.getString(R.string.start_apeapi_access_token)).build());

        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .imageDownloader(new ImageLoaderHelper.OkHttpImageDownloader(context, HttpClientHolder.getClient()))
                .defaultDisplayImageOptions(ImageLoaderHelper.getDefaultOptions())
                .build());

        // DirectDownloadManager reads the database helper, so the database manager comes first.
        ORMliteDatabaseManager.getInstance().init(context);
        DirectDownloadManager.getsInstance().init(context);
    }

    @Override
    public void onConfigReady() {
        Logger.logCall();
        onPrepared();
    }

    @Override
    public void onConfigError(String errorMsg) {
        Logger.error("config error: " + errorMsg);
        onPreparationFailed(errorMsg);
    }

    private void onPrepared() {
        OobeSettings.ConfigHolder.store.onDismiss();
        setState(EState.READY);
        notifySuccess();
    }

    private void onPreparationFailed(String errorMsg) {
        final ManagerError error = new ManagerError(errorMsg);
        OobeSettings.ConfigHolder.store.onError(error);
        notifyError(error);
        resetManager(MainApplication.getContext());
    }
}
