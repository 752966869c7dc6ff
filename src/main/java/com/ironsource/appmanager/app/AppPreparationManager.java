package com.ironsource.appmanager.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.ApiConfig;
import com.ironsource.apeapi.api.RemoteConfig;
import com.ironsource.apeapi.internal.callbacks.ResultListener;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.ReporterSetup;
import com.ironsource.appmanager.connectivity.ConnectivityScheduler;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.database.managers.DirectDownloadManager;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.oldcommons.ReadyCallbackManager;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.postoobe.PostOOBEFlow;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.selfupdate.SelfUpdateService;
import com.ironsource.appmanager.services.DailyAppTasksIntentService;
import com.ironsource.appmanager.utils.AppUtils;
import com.ironsource.appmanager.utils.HttpClientHolder;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.utils.NetworkUtils;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.aura.engage.sdk.AuraEngage;
import com.ironsource.aura.engage.sdk.DataCollectionPolicy;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Prepares the app: MainApplication runs it at start, PrepareAppService again after boot and on
 * RetryScheduler's retries. It runs on the main thread (APEAPIManager.init creates a Handler).
 * <p/>
 * The first preparation of a process sets up what every job needs: activity impressions, the
 * app's identity, the feed and remote-config client, the engagement SDK, the image loader, the
 * databases and the daily alarm. Every preparation then loads the remote config and, once it is
 * ready, applies the flow's completion gates and the app drawer switch and prepares the post-setup
 * flow, which requests its feed; the first config of a process also builds the analytics
 * reporters and, when it enables Engage, activates the engagement SDK. Listeners hear when
 * preparation is ready (the config, and the flow's feed when one was requested) or has failed. A
 * failure schedules a retry through OobeSettings.ConfigHolder.store and moves back to NOT_INIT so
 * that the retry can run; a success resets the retries.
 */
public class AppPreparationManager extends ReadyCallbackManager implements RemoteConfig.ConfigListener {

    private static AppPreparationManager instance;

    /**
     * Set once the one-time setup has run in this process.
     */
    private boolean setUpDone;

    /**
     * Set once the first config of this process has built the reporters.
     */
    private boolean reportersSetUp;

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
        // ImpressionTracker is package-private, so it is registered from here.
        ((Application) context).registerActivityLifecycleCallbacks(new ImpressionTracker());
        AppIdentity.initialize();

        APEAPIManager.INSTANCE.init(new APEAPIManager.ManagerConfig.Builder(context,
                context.getString(R.string.start_apeapi_client_id),
                context.getString(R.string.start_apeapi_client_token),
                context.getString(R.string.apeapi_base_url),
                context.getString(R.string.start_apeapi_access_token)).build());

        // The engagement SDK starts the offers/delivery SDK only once a device identity is stored.
        AuraEngage.getInstance().init(context,
                context.getString(R.string.start_engage_gcm_id), context.getString(R.string.start_engage_id));
        // Full data collection, once switched on at "oobe - start" (EngageReporter), stays on.
        if (Prefs.getInstance().getBoolean("com.ironsource.PREF_IS_ENGAGE_DATA_COLLECTION_MODE_FULL", false)) {
            AuraEngage.getInstance().setDataCollectionMode(DataCollectionPolicy.DataCollectionMode.FULL);
        }

        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .imageDownloader(new ImageLoaderHelper.OkHttpImageDownloader(context, HttpClientHolder.getClient()))
                .defaultDisplayImageOptions(ImageLoaderHelper.getDefaultOptions())
                .build());

        // DirectDownloadManager reads the database helper, so the database manager comes first.
        ORMliteDatabaseManager.getInstance().init(context);
        DirectDownloadManager.getsInstance().init(context);

        DailyAppTasksIntentService.scheduleIfNeeded(context);
    }

    @Override
    public void onConfigReady() {
        Logger.logCall();
        final Context context = MainApplication.getContext();
        final RemoteConfig config = APEAPIManager.INSTANCE.getFeeds();
        final PostOOBEFlow flow = PostOOBEFlowRegistry.getInstance();

        if (!reportersSetUp) {
            reportersSetUp = true;
            ReporterSetup.setUp(context);
            if (config.getBoolean(OobeSettings.ConfigKeys.ENGAGE_ENABLED)) {
                AuraEngage.getInstance().activate();
            }
        }

        // The flow's completion gates (completion reasons 2, 3 and 8).
        final AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!config.getBoolean(OobeSettings.ConfigKeys.POST_OOBE_ENABLED)) {
            flow.completeFlow(2);
        } else if (accessibilityManager != null && accessibilityManager.isEnabled()
                && !config.getBoolean(OobeSettings.ConfigKeys.POST_OOBE_ENABLED_IN_ACCESSIBILITY_MODE)) {
            flow.completeFlow(3);
        } else if (!AppUtils.hasPermission(context, Manifest.permission.INSTALL_PACKAGES)
                && config.getBoolean(OobeSettings.ConfigKeys.DISABLE_CLIENT_BEHAVIOR_ON_MISSING_INSTALL_PACKAGES_PERMISSION)) {
            flow.completeFlow(8);
        }

        AppUtils.setComponentEnabled(context, AppHelpers.AppDrawerFlow.getAppDrawerClass(),
                AppHelpers.AppDrawerFlow.shouldShowAppDrawer());

        flow.onFeedDownloaded();
        final boolean feedRequested = flow.prepareOOBE(new ResultListener<ApiConfig, String>() {
            @Override
            public void onSuccess(ApiConfig feed) {
                flow.onLauncherDataReady();
                onPrepared();
            }

            @Override
            public void onFailure(String errorMsg) {
                onPreparationFailed(errorMsg);
            }
        });
        if (!feedRequested) {
            if (config.getBoolean(OobeSettings.ConfigKeys.POSTPONE_OOBE_PREPARATION_WHEN_NOT_ON_WIFI)
                    && !NetworkUtils.isWifiConnected(context)) {
                // Postponed for want of Wi-Fi: the connectivity job prepares again once it is back.
                ConnectivityScheduler.getInstance().schedule();
                resetManager(context);
            } else {
                onPrepared();
            }
        }

        SelfUpdateService.startIfNeeded(context);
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
