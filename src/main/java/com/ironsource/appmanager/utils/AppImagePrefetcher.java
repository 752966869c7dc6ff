/*
 * Prefetches feed images into the image loader's caches. For each sub-feed of a product feed,
 * prefetchFeedImages loads the feed icon and then the banner, ribbon and icon of the first N apps.
 * N comes from estimateVisibleItems when the pre-fetch config flag is on, and is stored per widget
 * type in estimatedItemsCache; when the flag is off N stays 0, so no app images are loaded. The
 * welcome and finish screen images are prefetched through prefetchScaledImage at feed width, and
 * their URLs are saved to Prefs only when they are valid.
 */
package com.ironsource.appmanager.utils;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.AppStoreInfo;
import com.ironsource.apeapi.model.AssetBundle;
import com.ironsource.apeapi.model.Feed;
import com.ironsource.apeapi.model.ProductFeed;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.analytics.AnalyticsTracker.ErrorInfo;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.listing.AppListController;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.ui.appviews.CardBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * A class for dealing with the prefetching of app images
 *
 */
public class AppImagePrefetcher {

    /**
     * Visible-item estimates keyed by widget type, shared across calls for the life of the
     * process. The key can be null when a feed id has no entry in the app-units config. A stored
     * value of 0 counts as missing and is estimated again.
     */
    private static final Map<String, Integer> estimatedItemsCache = new HashMap<>();

    /**
     * Prefetch (download and saves to cache) all non-screenshot images of a given feed:
     * <ul><li>Feed icon</li>
     * <li>App icons</li>
     * <li>App banners</li>
     * <li>App ribbons</li></ul>
     * Note that the number of app images to download is only estimated when
     * {@link OobeSettings.ConfigKeys#postOOBEPreFetchAppImagesEnabled}
     * is on.
     *
     * @param feed The feed structure to prefetch
     */
    public static void prefetchFeedImages(ProductFeed feed) {
        Logger.logCall();
        final Context context = MainApplication.getContext();
        // The dimension is converted to pixels and truncated, then used as both width and height,
        // so icons are requested square.
        int iconSize = (int) context.getResources().getDimension(R.dimen.appIconSizeForDownload);

        final boolean isPreFetchAppImagesEnabled = APEAPIManager.INSTANCE.getFeeds().getBoolean(OobeSettings.ConfigKeys.POST_OOBE_PRE_FETCH_APP_IMAGES_ENABLED);
        Logger.verbose("preFetchAppImagesEnabled = " + isPreFetchAppImagesEnabled);

        // Maps each sub-feed id to its widget type, which picks the card layout used for the
        // estimate.
        final Map<String, String> appUnitsByFeedId = AppConfigs.readAppUnitsConfig(feed);
        for (Feed appFeed: feed.getFeeds()) {

            int estimatedNumOfVisibleItems = 0;
            if (isPreFetchAppImagesEnabled) {
                String widgetType = appUnitsByFeedId.get(appFeed.getFeedId());
                // A cache hit skips inflating and measuring layouts, which would otherwise run for
                // every sub-feed.
                Integer tempEstimatedNumOfVisibleItems = estimatedItemsCache.get(widgetType);
                if (tempEstimatedNumOfVisibleItems != null) {
                    // Cache exists
                    estimatedNumOfVisibleItems = tempEstimatedNumOfVisibleItems;
                }

                // Runs on a cache miss and also when the cached value is 0, so a zero estimate is
                // never trusted.
                if (estimatedNumOfVisibleItems == 0) {
                    estimatedNumOfVisibleItems = estimateVisibleItems(widgetType);
                    estimatedItemsCache.put(widgetType, estimatedNumOfVisibleItems);
                }
                Logger.verbose("estimatedNumOfVisibleItems: " + estimatedNumOfVisibleItems);

                // A non-positive estimate is stored in the cache but replaced by 7 here on each
                // use. For example, if header, footer and feed header together are taller than the
                // screen, the available height is negative, the estimate is negative, and 7 items
                // are prefetched.
                if (estimatedNumOfVisibleItems <= 0) {
                    final int DEFAULT_NUM_OF_ITEMS = 7;
                    Logger.logException(new IllegalStateException("Invalid estimated num of visible items ( <=0 )"));
                    estimatedNumOfVisibleItems = DEFAULT_NUM_OF_ITEMS;
                }
            }

            Logger.debug("preFetching " + estimatedNumOfVisibleItems + " items per page");
            // Download the feed icon if it is set
            if (!TextUtils.isEmpty(appFeed.getIcon())) {
                ImageLoaderHelper.preloadImage(appFeed.getIcon());
            } else {
                Logger.warning("Feed " + appFeed.getName() + " icon is empty");
            }

            // Download the visible app images as specified before.
            // The loop will not start if list returns size 0
            final int safeEstimatedViewCount = Math.min(appFeed.getApps().size(), estimatedNumOfVisibleItems);
            // Only the first apps in list order are prefetched, matching the cards shown first on
            // screen.
            for (int i = 0; i < safeEstimatedViewCount; i++) {
                App app = appFeed.getApps().get(i);
                AssetBundle assetBundle = app.getAssetBundle();

                // Download banner
                final String assetBundleBanner = assetBundle.getBanner();
                if (!TextUtils.isEmpty(assetBundleBanner)) {
                    ImageLoaderHelper.preloadImage(assetBundleBanner);
                }

                // Download ribbon
                final AppStoreInfo assetBundleRibbon = assetBundle.getRibbon();
                if (assetBundleRibbon != null) {
                    // The ribbon is loaded with the card's own image options and is not resized,
                    // because preloadImage passes -1 for both dimensions.
                    ImageLoaderHelper.preloadImage(assetBundleRibbon.getImageUrl(),
                            CardBinder.createImageOptions(), new ImageLoaderHelper.NoOpImageListener());
                }

                // Download icon
                final String assetBundleIcon = assetBundle.getIcon();
                // The icon URL gets the same resize parameters as at display time, so the cached
                // entry's key matches the URL the card later requests.
                if (!TextUtils.isEmpty(assetBundleIcon)) {
                    // Download with the dimensions as they will be displayed
                    ImageLoaderHelper.preloadImageResized(assetBundleIcon, iconSize, iconSize);
                }
            }

            // Read from the parent feed, not the sub-feed, so this block repeats once per sub-feed
            // with the same URL and the same pref write.
            String introImageUrl = feed.getProperty("welcomeScreenImageURL", "");
            if (!TextUtils.isEmpty(introImageUrl)) {
                if (URLUtil.isValidUrl(introImageUrl)) {
                    prefetchScaledImage(introImageUrl);
                    // An invalid URL reports an error and leaves any previously saved pref
                    // unchanged.
                    Prefs.getInstance().putString("com.ironsource.appmanager.PREF_CUSTOM_INTRO_IMAGE_URL", introImageUrl);
                } else {
                    AnalyticsTracker.getInstance().reportError(
                        new ErrorInfo("customisation failed", "invalid mandatory field", null));
                }
            }

            String finishImageUrl = feed.getProperty("finishScreenImageURL", "");
            // The alignment defaults to "center" and is saved only together with a valid finish
            // image URL.
            String finishImageAlignment = feed.getProperty("finishScreenImageAlignment", "center");
            if (!TextUtils.isEmpty(finishImageUrl)) {
                if (URLUtil.isValidUrl(finishImageUrl)) {
                    prefetchScaledImage(finishImageUrl);
                    Prefs.getInstance().putString("com.ironsource.appmanager.PREF_CUSTOM_FINISH_IMAGE", finishImageUrl);
                    Prefs.getInstance().putString("com.ironsource.appmanager.PREF_CUSTOM_FINISH_IMAGE_ALIGNMENT", finishImageAlignment);
                } else {
                    AnalyticsTracker.getInstance().reportError(
                        new ErrorInfo("customisation failed", "invalid mandatory field", null));
                }
            }
        }

    }

    /**
     * Estimates how many cards of uiType fill one screen by comparing areas. Usable area is screen
     * width × (screen height − header − footer − estimated feed header), divided by card height ×
     * card width and rounded up. Example: a 1080×1920 screen with header 200, footer 150 and feed
     * header 100 leaves 1470 px of height, giving 1,587,600 px². A full-width card 300 px tall
     * covers 324,000 px², so 4.9 rounds up to 5.
     */
    private static int estimateVisibleItems(String uiType) {
        Logger.logCall();
        Context context = MainApplication.getContext();
        LayoutInflater defaultInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The card layout is inflated with the app theme so its theme attributes resolve. The
        // header and footer use the default inflater.
        LayoutInflater inflater = defaultInflater.cloneInContext(new ContextThemeWrapper(MainApplication.getContext(), R.style.AppTheme));

        Logger.verbose("inflating card type: " + uiType);
        final AppListController uiComponent = AppHelpers.AppListControllerProvider.getAppListController();
        // AppListController supplies the card layout resource for this widget type.
        View appItemView = inflater.inflate(uiComponent.countOf(uiType), null);
        int feedWidth = context.getResources().getDisplayMetrics().widthPixels;

        View headerView = defaultInflater.inflate(R.layout.app_feeds_container_header, null);
        View footerView = defaultInflater.inflate(R.layout.apps_feed_container_footer, null);

        // Needs to set this layout params to MeasureWithLargestChild to work
        appItemView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final int MEASURE_SPEC_UNSPEC = 0;
        // A spec of 0 means UNSPECIFIED mode with size 0, so the card is measured at its natural
        // wrap-content size.
        appItemView.measure(MEASURE_SPEC_UNSPEC, MEASURE_SPEC_UNSPEC);

        // The header and footer are measured at the exact screen width so that wrapped text gives
        // a realistic height.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(feedWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(MEASURE_SPEC_UNSPEC, View.MeasureSpec.UNSPECIFIED);
        headerView.measure(widthMeasureSpec, heightMeasureSpec);
        footerView.measure(widthMeasureSpec, heightMeasureSpec);

        int appListItemMeasuredHeight = appItemView.getMeasuredHeight();
        int headerHeight = headerView.getMeasuredHeight();
        int footerHeight = footerView.getMeasuredHeight();
        int estimatedAppFeedHeaderHeight = (int) context.getResources().getDimension(R.dimen.feedScreen_estimatedAppFeedHeaderHeight);

        Logger.verbose("appListItemMeasuredHeight = " + appListItemMeasuredHeight);
        Logger.verbose("headerHeight = " + headerHeight);
        Logger.verbose("footerHeight = " + footerHeight);
        Logger.verbose("estimatedAppFeedHeaderHeight = " + estimatedAppFeedHeaderHeight);

        int availableHeight = (context.getResources().getDisplayMetrics().heightPixels - headerHeight - footerHeight - estimatedAppFeedHeaderHeight);
        int totalAvailableArea = (context.getResources().getDisplayMetrics().widthPixels * availableHeight);
        // Full width cards take the whole screen width, others the desired width per item
        int widthPerAppItem = uiComponent.isFullWidth(uiType) ? feedWidth
                : (int) context.getResources().getDimension(R.dimen.feedScreen_desiredWidthPerAppItem);
        int areaOfOneItem = appListItemMeasuredHeight * widthPerAppItem;
        // Rounding up counts a partly visible card as one to prefetch.
        int estimatedNumOfVisibleItems = (int) Math.ceil((double) totalAvailableArea / areaOfOneItem);

        Logger.verbose("num of items that can be visible on screen = " + estimatedNumOfVisibleItems);
        return estimatedNumOfVisibleItems;
    }

    /**
     * Prefetches a full-width screen image. On tablets getFeedWidth returns MATCH_PARENT (-1), so
     * with height -1 no resize parameters are added and the original URL is loaded. On phones a
     * width parameter equal to the screen width is inserted for matching URLs.
     */
    private static void prefetchScaledImage(String url) {
        final Context context = MainApplication.getContext();
        // Since we know the destination width, we can scale according to that
        final int feedWidth = ScreenOrientation.getFeedWidth(context);
        ImageLoaderHelper.preloadImageResized(url, feedWidth, -1);
    }
}
