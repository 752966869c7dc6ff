/*
 * Picks at most one app promotion from a product feed and later decides whether to show it. init
 * checks a feature flag from the feeds config and parses a JSON array of PromotionItem from the
 * feed. It keeps the first item that has a title and image and whose intent resolves, then
 * preloads that item's image. showPromotion launches AppPromotionActivity only when init enabled
 * the feature, an item was kept, and its image is cached. Otherwise it runs onFinish so the caller
 * can continue. A single lazily created instance holds this state between the two calls.
 */
package com.ironsource.appmanager.app.promotion;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ironsource.apeapi.model.ProductFeed;
import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.utils.ScreenUtils;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.ui.activities.DefaultFinishActivity;

public class PromotionManager {

    public void showPromotion(Context context, Runnable onFinish) {
        // When init was never called or the flag was off, an exception is logged and control falls
        // through to onFinish; no kept item also falls through.
        if (!initialized) {
            Logger.logException(new IllegalStateException("AppPromotionLogic was not initialized"));
        } else if (pendingPromotion != null) {
            // The cache check uses the same size arguments as the preload in init. On success the
            // return skips onFinish because the promotion screen takes over; on a miss an error is
            // reported and onFinish runs.
            if (ImageLoaderHelper.isImageCached(pendingPromotion.imageUrl, -1, getImageSize(context))) {
                AppPromotionActivity.startPromotion(context, pendingPromotion);
                return;
            } else {
                AnalyticsTracker.getInstance().reportError(new AnalyticsTracker.ErrorInfo(
                    "promote app launch screen - loading fail",
                    "image download fail",
                    null));
            }
        }

        if (onFinish != null) {
            onFinish.run();
        }
    }

    void finishToDefault(Activity activity) {
        activity.finish();
        activity.startActivity(DefaultFinishActivity.createIntent(activity));
    }

    public static PromotionManager getInstance() {
        // Created on the first call and shared by every later call.
        if (instance == null) {
            instance = new PromotionManager();
        }

        return instance;
    }

    public void init(ProductFeed feed, Context context) {
        Logger.verbose("init called");
        Boolean appPromotionEnabled = APEAPIManager.INSTANCE.getFeeds().getValue(OobeSettings.ConfigKeys.POST_OOBE_APP_PROMOTION_ENABLED);
        Logger.verbose("appPromotionEnabled=" + appPromotionEnabled.toString());

        // With the flag off, initialized becomes false and showPromotion ignores any item kept by
        // an earlier init.
        if (appPromotionEnabled) {
            initialized = true;
        } else {
            initialized = false;
            return;
        }

        PromotionItem[] promotions = parsePromotions(feed);

        if (promotions != null) {
            for (PromotionItem promotion : promotions) {
                // An empty intent by default; it is replaced only when a deep link or package name
                // is given.
                Intent intent = new Intent();

                // Title and image URL are mandatory; an item missing either is reported and
                // skipped.
                if (TextUtils.isEmpty(promotion.title) || TextUtils.isEmpty(promotion.imageUrl)) {
                    AnalyticsTracker.getInstance().reportError(new AnalyticsTracker.ErrorInfo(
                        "promote app launch screen - loading fail",
                        "invalid mandatory field. title = " + promotion.title + " imageUrl = " + promotion.imageUrl,
                        null));

                    continue;
                }

                // A deep link takes precedence over a package name, so an item that has both opens
                // the URI with ACTION_VIEW.
                if (!TextUtils.isEmpty(promotion.deepLinkUri)) {
                    intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(promotion.deepLinkUri));
                } else if (!TextUtils.isEmpty(promotion.packageName)) {
                    // getLaunchIntentForPackage returns null for a package that is not installed
                    // or has no launcher activity. resolveActivity then throws, the catch logs it,
                    // and the item is reported as unresolved.
                    intent = context.getPackageManager().getLaunchIntentForPackage(promotion.packageName);
                }

                ComponentName resolvedComponent = null;
                try {
                    resolvedComponent = intent.resolveActivity(context.getPackageManager());
                } catch (Exception e) {
                    Logger.logException(e);
                }

                // The first resolvable item wins and the return ends the loop. For items [A
                // without a title, B resolvable, C], A is reported, B is kept, and C is never
                // examined.
                if (resolvedComponent != null) {
                    promotion.actionIntent = intent;
                    pendingPromotion = promotion;
                    int imageSize = getImageSize(context);
                    // Preloads the image now so showPromotion's later cache check can succeed.
                    ImageLoaderHelper.preloadImageResized(pendingPromotion.imageUrl, -1, imageSize);
                    return;
                } else {
                    AnalyticsTracker.getInstance().reportError(new AnalyticsTracker.ErrorInfo(
                        "promote app launch screen - loading fail",
                        "invalid resolved component. packageName = " + promotion.packageName + " deepLinkUri = " + promotion.deepLinkUri,
                        null));
                }
            }
        }
    }

    static int getImageSize(Context context) {
        // Image edge size is 80% of screen height; a 1920-pixel-tall screen gives (int)(1920 *
        // 0.8) = 1536.
        return (int) (ScreenUtils.getScreenHeight(context) * MAX_IMAGE_HEIGHT_RATIO);
    }

    private PromotionManager() {
    }

    private PromotionItem[] parsePromotions(ProductFeed feed) {
        // A missing or empty "appPromotionsArray" value is reported and yields null, so init keeps
        // nothing.
        final String appPromotionsArray = feed.getProperty("appPromotionsArray", null);

        PromotionItem[] promotions = null;

        if (TextUtils.isEmpty(appPromotionsArray)) {
            AnalyticsTracker.getInstance().reportError(new AnalyticsTracker.ErrorInfo(
                "promote app launch screen - loading fail",
                "appPromotionsArray key value is empty",
                null));
        } else {
            final Gson gson = new Gson();
            try {
                // Malformed JSON is reported and leaves promotions null.
                promotions = gson.fromJson(appPromotionsArray, PromotionItem[].class);
            } catch (JsonSyntaxException e) {
                AnalyticsTracker.getInstance().reportError(new AnalyticsTracker.ErrorInfo(
                    "promote app launch screen - loading fail",
                    "appPromotionsArray key value is invalid",
                    null));
            }
        }

        return promotions;
    }

    private static final double MAX_IMAGE_HEIGHT_RATIO = 0.8;
    private static PromotionManager instance;

    /**
     * The item chosen by init, with actionIntent filled in; null until an item resolves.
     */
    private PromotionItem pendingPromotion = null;
    private boolean initialized;
}
