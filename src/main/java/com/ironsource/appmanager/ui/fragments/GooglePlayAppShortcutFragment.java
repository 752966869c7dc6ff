/*
 * Takes the user from a Play download shortcut to the Play Store, or straight into the app if it
 * is already installed. onCreate builds a ClickUrlResolver from feed config and loads the stored
 * PlayDownloadDBItem for the package asynchronously; that callback reports the press and picks the
 * path. With a stored item, the item is marked clicked and resolveLaunch either opens a direct
 * delivery or click URL or has the resolver follow the click URL, while the icon and a loading
 * message are shown. Both openPlayStore and launchInstalledApp end by finishing the host activity,
 * and the arguments written by newInstance are read back by key in onCreate and resolveLaunch.
 */
package com.ironsource.appmanager.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ironsource.appmanager.offers.database.dao.contract.AsyncDaoContract;
import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.internal.util.MarketUrlUtils;
import com.ironsource.apeapi.internal.util.PackageUtils;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.oobe.OobeSettings.ConfigKeys;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.ClickUrlResolver;
import com.ironsource.appmanager.offers.database.enums.EPlayDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.offers.database.models.PlayDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.PlayDownloadRepository;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.ui.fragments.base.BaseAppFragment;
import com.ironsource.appmanager.utils.FeedReporter;
import com.ironsource.appmanager.utils.ImageLoaderHelper;

import java.text.MessageFormat;

/**
 * Google Play app download process.<br/>
 * When the user clicks on an app icon, the click url is resolved in the background
 * into the final google play url.<br/>
 * Once the url is resolved, google play store is launched to start the app download process.
 */
public class GooglePlayAppShortcutFragment extends BaseAppFragment {

    /**
     * Bound in bindViews and filled only when the click URL has to be resolved, so they stay
     * untouched on the direct URL paths.
     */
    private ImageView iconView;
    private TextView loadingTextView;
    /**
     * Created in onCreate from feed settings, then cancelled and set to null in onDestroy;
     * resolveClickUrl returns early once it is null.
     */
    private ClickUrlResolver resolver;

    /**
     * Packs all launch data into the fragment arguments; the key strings here must match the ones
     * read in onCreate and resolveLaunch.
     */
    public static GooglePlayAppShortcutFragment newInstance(String packageName, String clickUrl, String deliveryUrl,
                                                            String iconUrl, String featureName, String catalog, boolean isPreselected) {
        GooglePlayAppShortcutFragment fragment = new GooglePlayAppShortcutFragment();
        Bundle args = new Bundle();
        args.putString("com.ironsource.EXTRA_PACKAGE_NAME", packageName);
        args.putString("com.ironsource.EXTRA_CLICK_URL", clickUrl);
        args.putString("com.ironsource.EXTRA_DELIVERY_URL", deliveryUrl);
        args.putString("com.ironsource.EXTRA_ICON_URL", iconUrl);
        args.putString("com.ironsource.EXTRA_FEATURE_NAME", featureName);
        args.putString("com.ironsource.EXTRA_CATALOG", catalog);
        args.putBoolean("com.ironsource.EXTRA_PRESELECTED", isPreselected);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_googleplay_app_shortcut;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated with its activity, so the database lookup and URL
        // resolving started below run once rather than again after a configuration change.
        setRetainInstance(true);

        // Both resolver settings come from feed config under their ConfigKeys and are handed to
        // the ClickUrlResolver constructor unchanged.
        final long delay = APEAPIManager.INSTANCE.getFeeds().getValue(ConfigKeys.MC_PAGE_FINISHED_VALIDATION_DELAY);
        final int numOfTimesToValidate = APEAPIManager.INSTANCE.getFeeds().getValue(ConfigKeys.MC_RESOLVE_MAX_NUM_OF_ATTEMPTS);

        resolver = new ClickUrlResolver(MainApplication.getContext(), delay,
                numOfTimesToValidate);

        Bundle args = getArguments();
        final String packageName = args.getString("com.ironsource.EXTRA_PACKAGE_NAME");
        final String featureName = args.getString("com.ironsource.EXTRA_FEATURE_NAME");
        final String catalog = args.getString("com.ironsource.EXTRA_CATALOG");
        final boolean preselected = args.getBoolean("com.ironsource.EXTRA_PRESELECTED");

        final PlayDownloadRepository repository =
                new PlayDownloadRepository(ORMliteDatabaseManager.getInstance().getHelper());

        // The lookup completes through a callback, so the choice of where to send the user is made
        // only after the stored item is known or found missing.
        repository.getAsync(packageName, new AsyncDaoContract.Callback<PlayDownloadDBItem>() {
            @Override
            public void onComplete(PlayDownloadDBItem item) {
                boolean itemExists = (item != null);

                // sanity checks & report conversion
                if (itemExists) {
                    // Conversion is reported only when the item exists, since its custom
                    // dimensions come from the item; a missing item is logged as an exception but
                    // does not stop the launch.
                    AnalyticsTracker.getInstance().reportConversion("icon - press", packageName, featureName,
                            "play", catalog, preselected, item.getCustomDimensionsBundle());
                } else {
                    IllegalStateException ise = new IllegalStateException(
                            "PlayDownloadDBItem doesn't exist in repository: " + packageName);
                    Logger.logException(ise);
                }

                // An installed package always wins and is opened directly whether or not an item
                // was found. Otherwise a non-null package goes to markClickedAndLaunch, which also
                // handles a null item; a null package is only logged, with no navigation.
                if (PackageUtils.isPackageInstalled(MainApplication.getContext(), packageName)) {
                    launchInstalledApp(packageName);
                } else if (packageName != null) {
                    markClickedAndLaunch(repository, item, packageName);
                } else {
                    IllegalStateException ise = new IllegalStateException("packageName is null");
                    Logger.logException(ise);
                }
            }
        });
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        iconView = (ImageView) view.findViewById(com.ironsource.aura.engage.sdk.R.id.googlePlayAppShortcut_appIconIV);
        loadingTextView = (TextView) view.findViewById(R.id.googlePlayAppShortcut_loadingTV);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(resolver != null) {
            resolver.cancel();
            resolver = null;
        }
    }

    /**
     * Records the click time and SHORTCUT_CLICKED status before launching; the update is
     * asynchronous with no callback, so the launch never waits on it. Without an item there is
     * nothing to update or resolve, so a Play URL is built from the package name alone.
     */
    private void markClickedAndLaunch(PlayDownloadRepository repository, PlayDownloadDBItem item, String packageName) {
        boolean itemExists = (item != null);
        if (itemExists) {
            item.setClickTime(System.currentTimeMillis());
            item.setDownloadStatus(EPlayDownloadStatus.SHORTCUT_CLICKED);
            repository.updateAsync(item, null); // fire & forget update

            resolveLaunch(item);
        } else {
            Logger.error("item does not exist in DB. launch app in Google Play to avoid getting stuck here");
            String backupPlayUrl = MarketUrlUtils.buildPlayUrl(packageName);
            openPlayStore(backupPlayUrl);
        }
    }

    /**
     * Picks the route: an empty click URL falls back to the delivery URL, a click URL that
     * isDirectPlayUrl accepts is opened as is, and anything else goes through the resolver. For
     * example, a direct Play click URL never reaches the resolver and the delivery URL is then
     * ignored.
     */
    private void resolveLaunch(PlayDownloadDBItem item) {
        Bundle args = getArguments();
        String clickUrl = args.getString("com.ironsource.EXTRA_CLICK_URL");
        String directGooglePlayUrl =args.getString("com.ironsource.EXTRA_DELIVERY_URL");

        if (TextUtils.isEmpty(clickUrl)) {
            openDeliveryUrl(item, directGooglePlayUrl);
        } else {
            String iconUrl = args.getString("com.ironsource.EXTRA_ICON_URL");

            if (MarketUrlUtils.isDirectPlayUrl(clickUrl)) {
                openDeliveryUrl(item, clickUrl);
            } else {
                resolveClickUrl(item, clickUrl, iconUrl);
            }
        }
    }

    /**
     * Normalizes the given URL and keeps it only if it is still a valid Play URL; an empty or
     * invalid one is replaced by a URL built from the item's package name. For example, an empty
     * delivery URL logs the missing click URL and opens the package-built URL instead.
     */
    private void openDeliveryUrl(PlayDownloadDBItem item, String directGooglePlayUrl) {

        String packageName = item.getPackageName();
        Logger.debug("packageName:" + packageName + ", directGooglePlayURL:"+ directGooglePlayUrl);

        String googlePlayUrl;
        boolean isDirectGooglePlayUrlExist = !TextUtils.isEmpty(directGooglePlayUrl);
        if (isDirectGooglePlayUrlExist) {
            googlePlayUrl = MarketUrlUtils.normalize(directGooglePlayUrl);
            if (!MarketUrlUtils.isValidPlayUrl(googlePlayUrl)) {
                Logger.error(directGooglePlayUrl + " is not a valid google play url");
                googlePlayUrl = null;
            }
        } else {
            Logger.error(packageName+ " offer has no clickURL");
            googlePlayUrl = null;
        }

        if (TextUtils.isEmpty(googlePlayUrl)) {
            Logger.info("creating play url from package");
            googlePlayUrl = MarketUrlUtils.buildPlayUrl(packageName);
        }

        openPlayStore(googlePlayUrl);
    }

    private void resolveClickUrl(final PlayDownloadDBItem item, String clickUrl, String iconUrl) {

        final String packageName = item.getPackageName();
        Logger.debug("packageName: " + packageName + ", clickURL: " + clickUrl);

        // Null after onDestroy; returning here means no views are touched and nothing is opened.
        if (resolver == null) {
            Logger.error("mMCOfferUrlResolver is null");
            return;
        }

        Resources res = MainApplication.getContext().getResources();

        //set image size - the icon is shown as a square of the shortcut size
        int iconSize = (int) res.getDimension(R.dimen.googlePlayShortcutFragment_appIconShortcutSize);
        ImageLoaderHelper.displayImageResized(iconUrl, iconView, iconSize, iconSize);

        //Init all string values
        String loadingFormat = getResources().getString(R.string.googlePlayAppShortcut_loadingFormat);
        // MessageFormat fills argument 0 of the loading string with the app name.
        String loadingMessage = MessageFormat.format(loadingFormat, item.getAppName());
        loadingTextView.setText(loadingMessage);

        // The same extras object gets the source info here and, in each callback below, the result
        // details, so every report of this resolve run carries what was added before it.
        final SparseArray extras = item.getCustomDimensionsBundle();
        FeedReporter.putSourceInfo(extras, "play", clickUrl);

        // report conversion
        AnalyticsTracker.getInstance().reportConversion("click url resolving - start", packageName,
                item.getFeatureName(), "play", item.getCatalog(), item.isPreselected(), extras);

        // Callbacks are posted through the application handler; only onResolved and
        // onAttemptFailed open the Play Store and finish the activity, while onStarted, onFailed
        // and onPageLoaded only log or report.
        resolver.resolve(packageName, clickUrl, MainApplication.getHandler(), new ClickUrlResolver.ResolveCallback() {
            @Override
            public void onStarted() {
                Logger.logCall();
            }

            @Override
            public void onResolved(String appPackage, String originalUrl, String resolvedUrl, String failureReason, long totalResolvingTime) {
                Logger.debug("appPackage: " + appPackage + ", originalUrl: " + originalUrl +
                        ", resolvedUrl: " + resolvedUrl);
                Logger.debug("totalResolvingTime: " + totalResolvingTime);

                String referrerUrl = FeedReporter.extractReferrer(resolvedUrl);
                FeedReporter.putAppEventInfo(extras, failureReason, resolvedUrl, totalResolvingTime, "success - market reached", referrerUrl);
                AnalyticsTracker.getInstance().reportConversion("click url resolving - success", packageName,
                        item.getFeatureName(), "play", item.getCatalog(), item.isPreselected(), extras);

                // openPlayStore validates the resolved URL itself and finishes the activity even
                // when that URL is rejected.
                openPlayStore(resolvedUrl);
            }

            @Override
            public void onAttemptFailed(String appPackage, String originalUrl, String recentUrl,
                                        String failureReason, String failureType, long totalResolvingTime) {
                Logger.error("Failed. status: " + failureType + ", " + "appPackage: " + appPackage +
                        ", originalUrl: " + originalUrl + ", failureReason: " + failureReason);
                Logger.debug("totalResolvingTime: " + totalResolvingTime);

                String referrerUrl = FeedReporter.extractReferrer(recentUrl);
                FeedReporter.putAppDetails(extras, failureType, failureReason, referrerUrl, totalResolvingTime);
                AnalyticsTracker.ErrorInfo errorInfo = new AnalyticsTracker.ErrorInfo(
                        "mc url resolving error", failureReason, "flow installer");
                errorInfo.addExtras(extras);
                AnalyticsTracker.getInstance().reportError(errorInfo);
                AnalyticsTracker.getInstance().reportConversion("click url resolving - fail",
                        packageName, item.getFeatureName(), "play", item.getCatalog(),
                        item.isPreselected(), extras);

                // The partly followed URL is dropped and the store is opened with a URL built from
                // the package name the resolver reports.
                String backupPlayUrl = MarketUrlUtils.buildPlayUrl(appPackage);
                openPlayStore(backupPlayUrl);
            }

            @Override
            public void onFailed(String appPackage, String originalUrl, String recentUrl,
                                 String failureReason, String numOfAttemptsStr, long timeElapsed) {
                // Reports the error for this attempt but navigates nowhere.
                Logger.debug("resolving retrying - attempt " + numOfAttemptsStr);
                Logger.debug("totalResolvingTime: " + timeElapsed);

                String referrerUrl = FeedReporter.extractReferrer(recentUrl);
                FeedReporter.putAppDetails(extras, numOfAttemptsStr, failureReason, referrerUrl, timeElapsed);
                AnalyticsTracker.ErrorInfo errorInfo = new AnalyticsTracker.ErrorInfo(
                        "mc url resolving error", failureReason, "flow installer");
                errorInfo.addExtras(extras);
                AnalyticsTracker.getInstance().reportError(errorInfo);
            }

            @Override
            public void onPageLoaded() {
                Logger.logCall();
            }
        });
    }

    /**
     * Starts the view intent from the application context, which needs FLAG_ACTIVITY_NEW_TASK
     * because that context is not an activity. The host activity is finished whether or not the
     * URL passed validation; the null check covers a fragment that is no longer attached.
     */
    private void openPlayStore(String playUrl) {
        Logger.debug("Google play url: " + playUrl);

        if (MarketUrlUtils.isValidPlayUrl(playUrl)) {
            Intent playStoreIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl));
            playStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getContext().startActivity(playStoreIntent);
        } else {
            Logger.error("Not a valid Google play url");
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Finishes the host activity after the launch, as openPlayStore does, so the shortcut screen
     * does not stay behind the opened app.
     */
    private void launchInstalledApp(String packageName) {
        PackageUtils.launchApp(MainApplication.getContext(), packageName);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
