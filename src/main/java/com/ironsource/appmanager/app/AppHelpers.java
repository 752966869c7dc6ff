/*
 * Groups the static helpers the app calls during its setup flow and afterwards: factories for flow
 * handlers and fragments, intro-screen setup, launcher shortcut broadcasts, a launch check for
 * store-installed packages, self-update download enqueueing, home-screen launching and a
 * post-setup notification. The nested classes hold almost no state of their own; they reach the
 * application through MainApplication.getContext(), read feature switches from
 * APEAPIManager.INSTANCE feeds, and persist values through the Prefs and PreferencesManager
 * singletons. Shortcut helpers work in add/remove pairs: LauncherShortcuts stores the launch
 * intent URI under a per-name key when adding, so removal can rebuild the same intent.
 * PostponedNotification fills a notification builder on the calling thread, loads images on a
 * background AsyncTask, and then reports through a callback.
 */
package com.ironsource.appmanager.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.request.RequestHandler;
import com.ironsource.apeapi.internal.callback.ResultCallback;
import com.ironsource.apeapi.internal.util.CommonUtils;
import com.ironsource.apeapi.internal.util.PackageUtils;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.ProductFeed;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.promotion.PromotionManager;
import com.ironsource.appmanager.validation.AssetValidator;
import com.ironsource.appmanager.listing.AppListController;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.OfferExtras;
import com.ironsource.appmanager.offers.OffersExecutionIntentService;
import com.ironsource.appmanager.offers.OffersTracker;
import com.ironsource.appmanager.offers.database.enums.EPlayDownloadStatus;
import com.ironsource.appmanager.offers.database.managers.ORMliteDatabaseManager;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.offers.database.models.PlayDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.PlayDownloadRepository;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.postoobe.DefaultPostOOBEFlowHelper;
import com.ironsource.appmanager.postoobe.PostOOBEFlow;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.selfupdate.SelfUpdateDownloadReceiver;
import com.ironsource.appmanager.ui.SelectableAppViewFactory;
import com.ironsource.appmanager.ui.activities.AppDrawerFlowHelper;
import com.ironsource.appmanager.ui.activities.AppDrawerOOBEActivity;
import com.ironsource.appmanager.ui.activities.DefaultFinishActivity;
import com.ironsource.appmanager.ui.activities.DefaultScreenFlow;
import com.ironsource.appmanager.ui.activities.GooglePlayAppShortcutActivity;
import com.ironsource.appmanager.ui.activities.ThirdPartyAppShortcutActivity;
import com.ironsource.appmanager.ui.activities.base.BaseActivity;
import com.ironsource.appmanager.ui.activities.base.FlowCallbacks;
import com.ironsource.appmanager.ui.activities.base.ScreenFlow;
import com.ironsource.appmanager.ui.fragments.AggregatedPermissionsFragment;
import com.ironsource.appmanager.ui.fragments.AppsFeedsContainerFragment;
import com.ironsource.appmanager.ui.fragments.base.PermissionsDialogFragment;
import com.ironsource.appmanager.utils.AppUtils;
import com.ironsource.appmanager.utils.EnvironmentUtils;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.utils.OobeDialogs;
import com.ironsource.appmanager.utils.PreferencesManager;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.utils.ScreenUtils;
import com.ironsource.appmanager.utils.ThemeUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collection of helper classes used by the application.
 * Each class defines the behavior for a different flow/aspect/component.
 */
public abstract class AppHelpers {

    private static int state = -1;

    /**
     * Helper class used to create the {@link com.ironsource.appmanager.postoobe.PostOOBEFlow} and related handlers.
     */
    public static class HelperFactory {

        /**
         * Each call returns a new DefaultPostOOBEFlowHelper; nothing is cached between calls.
         */
        public static PostOOBEFlow createPostOobeFlowHelper() {
            return new DefaultPostOOBEFlowHelper();
        }

        /**
         * Each call returns a new AssetValidator, which serves as the request handler handed to
         * the API layer.
         */
        public static RequestHandler createApeApiHandler() {
            return new AssetValidator();
        }

        /**
         * The returned starter overrides only onSkip, and with an empty body, so a skip reaching
         * this listener triggers no extra action.
         */
        public static PostOOBEFlow.FlowStarter createPostOobeListener() {
            return new PostOOBEFlow.FlowStarter() {
                @Override
                public void onSkip(Context context) {
                    // Do nothing
                }
            };
        }
    }

    /**
     * Creates the fragments shown during the flow.
     */
    public abstract static class FlowFragments {

        /**
         * Delegates to AggregatedPermissionsFragment.newInstance, passing the list and the flag
         * through unchanged.
         */
        public static PermissionsDialogFragment createFragment(ArrayList<App> appList, boolean isInstallFlow) {
            return AggregatedPermissionsFragment.newInstance(appList, isInstallFlow);
        }

        @StringRes
        public static int getInstallButtonLabel(boolean isInstallFlow) {
            // Install flows get the install label; every other flow gets the finish label.
            return isInstallFlow ? R.string.common_install : R.string.common_finish;
        }

    }

    /**
     * Configuration of the app drawer flow.
     */
    public abstract static class AppDrawerFlow {

        public static Class getAppDrawerClass() {
            // Returns the activity class itself rather than an instance, so callers build their
            // own intents with it.
            return AppDrawerOOBEActivity.class;
        }

        /*package*/ static boolean shouldShowAppDrawer() {
            // True when the launcher-icon config key is enabled, or otherwise when the post-setup
            // flow registry reports completion; the feed check runs first and short-circuits the
            // registry call.
            return APEAPIManager.INSTANCE.getFeeds().isEnabled
                    (OobeSettings.ConfigKeys.APP_DRAWER_LAUNCHER_ICON_ENABLED) ||
                    PostOOBEFlowRegistry.getInstance().isFlowCompleted();
        }

        /**
         * Has an empty body, so calling it changes nothing.
         */
        public static void resetAppDrawer(){

        }

        /**
         * Has an empty body; the feed map is not read.
         */
        public static void applyOptions(Map<String, Object> feedMap){

        }
    }

    /**
     * Helpers for the intro screen.
     */
    public abstract static class IntroViewHelper {

        @ColorInt
        public static int getDefaultColor(@NonNull String flowName){
          // Every flow name gets the same value, the theme's primary color; flowName is not
          // consulted.
          return ThemeUtils.getPrimaryColor();
        }

        public static void setButtonTextColor(View button, @ColorInt int color){
            // Only Button views receive the color; any other view is left unchanged and an
            // IllegalArgumentException is logged rather than thrown.
            if (button instanceof Button) {
                ((Button)button).setTextColor(color);
            }else {
                Logger.logException(new IllegalArgumentException("view is not of type Button. Could not set text color"));
            }
        }

        public static boolean isFeatureEnabledForFlow(@NonNull String flowName) {
            // The "app drawer" flow always reports false; every other name, unknown ones included,
            // follows the skip-button config key.
            if ("app drawer".equals(flowName)) {
                return false;
            }else {
               return APEAPIManager.INSTANCE.getFeeds().isEnabled
                       (OobeSettings.ConfigKeys.POST_OOBE_SKIP_BUTTON_ENABLED);

            }
        }

        public static boolean isOobeFeatureEnabled() {
            // Depends on the intro disclaimer config key alone.
            return APEAPIManager.INSTANCE.getFeeds().isEnabled
                    (OobeSettings.ConfigKeys.INTRO_DISCLAIMER_ENABLED);
        }

        public static void setupDisclaimer(@NonNull View container,
                                           @NonNull View termsButton,
                                           @NonNull View touchBlocker,
                                           @NonNull View continueButton,
                                           @NonNull ClickableSpan clickableSpan) {
            // The disclaimer text view is looked up inside the container, so the container must
            // hold a view with this id or the later calls on it fail.
            final TextView continueAndDisclaimerText = (TextView) container.findViewById(R.id.intro_continueButtonDisclaimerTV);
            final Context appContext = MainApplication.getContext();
            final Resources res = appContext.getResources();
            final String termsButtonText = res.getString(R.string.intro_termsButton);
            final String continueText = res.getString(R.string.common_continue);
            final String template = res.getString(R.string.intro_disclaimer);
            // The template receives the continue label as argument {0} and the terms label as {1};
            // for a template "By tapping {0} you agree to the {1}" with labels "Continue" and
            // "Terms", the result is "By tapping Continue you agree to the Terms".
            final String disclaimerWithButtonText = MessageFormat.format(template, continueText, termsButtonText);

            // indexOf returns the first occurrence, so in the example above it finds "Terms" at
            // 37; if earlier template text also contained the terms label, the link would land on
            // that earlier occurrence.
            final int termsButtonTextPosition = disclaimerWithButtonText.indexOf(termsButtonText);
            if (termsButtonTextPosition != -1 /* found */) {
                // The standalone terms button is hidden only when the label was found and can be
                // turned into an inline link; on the logged failure path it stays visible.
                termsButton.setVisibility(View.GONE);
                final SpannableString styledDisclaimerText = new SpannableString(disclaimerWithButtonText);
                // The end index is exclusive, so start plus length spans exactly the label: 37 to
                // 42 covers the five characters of "Terms" in the example.
                styledDisclaimerText.setSpan(clickableSpan, termsButtonTextPosition, termsButtonTextPosition + termsButtonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                continueAndDisclaimerText.setText(styledDisclaimerText);
                // Without LinkMovementMethod the TextView would not pass taps on to the
                // ClickableSpan.
                continueAndDisclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
                // A transparent highlight removes the colored background the TextView would
                // otherwise draw behind a tapped link.
                continueAndDisclaimerText.setHighlightColor(Color.TRANSPARENT);
            } else {
                Logger.logException(new IllegalStateException(MessageFormat.format("could not find the position of -{0}- in -{1}-", termsButtonText, disclaimerWithButtonText)));
            }
        }

        public static void setSkipClickListener(@NonNull View introViewContainer, Activity activity) {
            // The intro container must include a view with the skip-button id, otherwise
            // findViewById returns null and this call fails.
            introViewContainer.findViewById(R.id.intro_skipButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                 // Each tap opens the skip dialog for the captured activity, so the listener keeps
                 // a reference to that activity for as long as the view holds it.
                 OobeDialogs.showSkipDialog(activity);
                }
            });
        }

        /**
         * Has an empty body, so calling it changes nothing.
         */
        public static void reset(){

        }
    }

    /**
     * Helpers to create/update and remove shortcuts
     */
    public abstract static class LauncherShortcuts {

        /**
         * create a shortcut intent pointing to {@link GooglePlayAppShortcutActivity}.
         */
        public static Intent createGooglePlayShortcutIntent() {
            // ACTION_MAIN with NEW_TASK lets the shortcut open this app's
            // GooglePlayAppShortcutActivity in its own task.
            final Intent onInstallIntent = new Intent(MainApplication.getContext(), GooglePlayAppShortcutActivity.class);
            onInstallIntent.setAction(Intent.ACTION_MAIN);
            onInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return onInstallIntent;
        }

        public static Intent createShortcutIntent(@NonNull Intent onInstallIntent, String appName) {
            // The caller sets the action, which decides whether the payload adds or removes a
            // launcher shortcut.
            final Intent createShortcutIntent = new Intent();
            createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, onInstallIntent);
            createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
            // duplicate=false asks launchers that honor this extra not to add a second icon with
            // the same name.
            createShortcutIntent.putExtra("duplicate", false);
            return createShortcutIntent;
        }

        public static void removeShortcut(String appName) {
            Logger.debug("appName: " + appName);

            // Removal rebuilds the Google Play shortcut intent, so it only matches shortcuts that
            // were added with that same intent and name: the one addShortcut kept under the name.
            final String prefKey = "com.ironsource.appmanager.PREF_GOOGLE_PLAY_SHORTCUT_INTENT_" + appName;
            // The rebuilt default is used whenever nothing was stored under the name or the stored
            // URI fails to parse.
            Intent onInstallIntent = createGooglePlayShortcutIntent();
            try {
                final String intentUri = Prefs.getInstance().getString(prefKey, null);
                if (intentUri != null) {
                    // Flag 0 parses the intent: URI form written by toUri(0) in addShortcut, so
                    // the restored intent carries the same component, action, flags and extras
                    // that the shortcut was added with.
                    onInstallIntent = Intent.parseUri(intentUri, 0);
                }
            } catch (URISyntaxException e) {
                // Parsing errors are logged only; removal still goes ahead with the default
                // intent.
                Logger.logException(e);
            }
            // The key is removed whatever the parse result, so a second removal for the same name
            // falls back to the default intent.
            Prefs.getInstance().remove(prefKey);
            final Intent shortcutIntent = createShortcutIntent(onInstallIntent, appName);
            shortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            // The uninstall payload carries the same intent and name the add used, which is what
            // the launcher compares when deleting the icon.
            MainApplication.getContext().sendBroadcast(shortcutIntent);
        }

        public static void addShortcut(@NonNull Intent onInstallIntent, App.AppDetails appDetails, String flowType) {
            // A shortcut is dropped only when the icon is already in the image cache; nothing is
            // fetched here, and a cache miss logs an exception, sends no broadcast and stores no
            // intent, so a later removeShortcut falls back to the default intent.
            final Intent createShortcutIntent = createShortcutIntent(onInstallIntent, appDetails.getName());

            final Bitmap iconBitmap = ImageLoaderHelper.getCachedBitmap(appDetails.getIcon());
            if (iconBitmap != null) {
                // The conversion is reported before the broadcast is sent, whether or not the
                // launcher ends up accepting the shortcut.
                AnalyticsTracker.getInstance().reportConversion("icon - drop", appDetails.getProductId(), flowType, "play", appDetails.getSource(), appDetails.getPreselect(), appDetails.getExtras());
                Logger.debug("dropping shortcut");

                final ActivityManager activityManager = (ActivityManager) MainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                final int launcherLargeIconSize = activityManager.getLauncherLargeIconSize();

                // The cached icon is scaled to a square of the launcher's large icon size; on a
                // device reporting 192 it becomes 192x192 whatever its original proportions.
                final Bitmap scaledIconBitmap = Bitmap.createScaledBitmap(iconBitmap, launcherLargeIconSize, launcherLargeIconSize, true);
                createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledIconBitmap);
                createShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                MainApplication.getContext().sendBroadcast(createShortcutIntent);
                // Storing the URI lets removeShortcut send back the identical intent; the key uses
                // only the app name, so two apps with the same name overwrite each other's entry.
                Prefs.getInstance().putString("com.ironsource.appmanager.PREF_GOOGLE_PLAY_SHORTCUT_INTENT_" + appDetails.getName(),
                        onInstallIntent.toUri(0));
            } else {
                Logger.info("icon= " + appDetails.getIcon());
                Logger.logException(new IllegalStateException("iconBitmap must not be null"));
            }
        }
    }

    /**
     * create/remove shortcuts when installing/uninstalling packages.
     */
    public abstract static class AppShortcutCreator {

        public static void createAppShortcut(@NonNull Context context, @NonNull String packageName) {
            // The label can be null when the package lookup fails, and that null is passed on as
            // the shortcut name.
            final String appName = getAppLabel(packageName);

            // The uninstall goes first so that re-running for the same package replaces the
            // shortcut instead of stacking a second one.
            sendUninstallShortcut(context, packageName, appName);
            sendInstallShortcut(context, packageName, appName, false);
        }

        /**
         * remove any shortcut pointing to {@link ThirdPartyAppShortcutActivity} for the given package.
         */
        public static void sendUninstallShortcut(Context context, String packageName, String appName) {
            Logger.debug("appName: " + packageName);

            // The uninstall broadcast carries a ThirdPartyAppShortcutActivity intent with the
            // package and label extras, the same form the camouflage path of sendInstallShortcut
            // installs.
            final Intent onInstallIntent = buildLaunchIntent(context, packageName, appName);
            final Intent shortcutIntent = buildShortcutIntent("com.android.launcher.action.UNINSTALL_SHORTCUT", onInstallIntent, appName);
            MainApplication.getContext().sendBroadcast(shortcutIntent);
        }

        public static void sendInstallShortcut(@NonNull Context context, @NonNull String packageName, String appName, boolean isCamouflage) {
            // Both ApplicationInfo and the package's Resources must resolve; an unknown package
            // logs NameNotFoundException here and then logs again in the final else branch without
            // broadcasting.
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = null;
            Resources resources = null;
            try {
                final int flags = 0;
                appInfo = pm.getApplicationInfo(packageName, flags);
                resources = pm.getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logException(e);
            }

            if (appInfo != null && resources != null) {
                // This is 'ShortcutIconResource' - which is a case when the parameters passed along
                // with the Intent tell Launcher to load an Icon by name from a particular application
                final Intent.ShortcutIconResource iconResource = new Intent.ShortcutIconResource();
                iconResource.packageName = packageName;
                // getResourceName yields the fully qualified "package:type/entry" name, which lets
                // the launcher load the icon straight from the target package.
                iconResource.resourceName = resources.getResourceName(appInfo.icon);

                final Intent shortcutIntent;
                if (!isCamouflage) {
                    // The non-camouflage shortcut runs the package's own launcher intent and uses
                    // the icon resource; getLaunchIntentForPackage returns null for packages
                    // without a launcher activity, in which case the shortcut intent extra is
                    // null.
                    shortcutIntent = buildShortcutIntent("com.android.launcher.action.INSTALL_SHORTCUT", pm.getLaunchIntentForPackage(packageName), appName);
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                } else {
                    // The camouflage shortcut routes the tap through ThirdPartyAppShortcutActivity
                    // with the package and label extras instead of launching the package directly.
                    final Intent onInstallIntent = buildLaunchIntent(context, packageName, appName);
                    final Drawable appIcon = PackageUtils.getAppIcon(context, packageName);
                    final Bitmap bitmap;
                    // Only a BitmapDrawable gives a bitmap to badge; other drawable types, such as
                    // vector or adaptive icons, take the fallback.
                    if (appIcon instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) appIcon).getBitmap();
                    } else {
                        Logger.info("packageName= " + packageName);
                        Logger.logException(new IllegalStateException("bitmap must not be null"));
                        // fall back to the shortcut icon resource
                        sendInstallShortcut(context, packageName, appName, false);
                        // The fallback calls itself with isCamouflage false, which never reaches
                        // this branch again, so the recursion is at most one level deep and this
                        // call must return to avoid a second broadcast.
                        return;
                    }
                    shortcutIntent = buildShortcutIntent("com.android.launcher.action.INSTALL_SHORTCUT", onInstallIntent, appName);
                    // The bitmap extra carries the badged icon produced by badgeIcon, not the raw
                    // app icon.
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, badgeIcon(bitmap));
                }
                context.sendBroadcast(shortcutIntent);
            } else {
                Logger.logException(new IllegalStateException("apk launcher icon - failed to get appInfo or resources"));
            }
        }

        public static String getAppLabel(String packageName) {
            // With no database item, any failure to read the installed label yields null.
            return resolveAppLabel(packageName, null);
        }

        /**
         * The installed package's label is preferred; the stored title is used only when the
         * lookup throws, and any Exception is caught, including a null label from loadLabel. Null
         * is returned when there is no item or its title is empty.
         */
        public static String resolveAppLabel(String packageName, DirectDownloadDBItem dbItem) {
            final String appName;
            try {
                final PackageManager pm = MainApplication.getContext().getPackageManager();
                //noinspection ConstantConditions
                appName = pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
            } catch (Exception e) {
                Logger.logException(e);
                if (dbItem == null || TextUtils.isEmpty(dbItem.getTitle())) {
                    return null;
                }
                return dbItem.getTitle();
            }
            return appName;
        }

        protected static Intent buildShortcutIntent(@NonNull String action, @NonNull Intent onInstallIntent, String appName) {
            // Produces the same payload as LauncherShortcuts.createShortcutIntent, but with the
            // action set up front by the caller.
            final Intent shortcutIntent = new Intent(action);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, onInstallIntent);
            shortcutIntent.putExtra("duplicate", false);
            return shortcutIntent;
        }

        protected static Intent buildLaunchIntent(Context context, String packageName, String appLabel) {
            // The package name and label travel as extras for ThirdPartyAppShortcutActivity to
            // read when the shortcut is tapped.
            final Intent onInstallIntent = new Intent(context, ThirdPartyAppShortcutActivity.class);
            onInstallIntent.setAction(Intent.ACTION_MAIN);
            onInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            onInstallIntent.putExtra("com.ironsource.EXTRA_PACKAGE_NAME", packageName);
            onInstallIntent.putExtra("com.ironsource.EXTRA_SHORTCUT_NAME", appLabel);
            return onInstallIntent;
        }

        /**
         * The icon is scaled down into the bottom-left corner and a "badge" is overlayed on the top-right corner.
         */
        protected static Bitmap badgeIcon(Bitmap bitmap) {
            // The result is a square of the launcher's large icon size S: the icon is shrunk to
            // 90% of S and anchored bottom-left, and the badge is drawn unscaled at the top-right,
            // overlapping the icon.
            final Context context = MainApplication.getContext();
            final Resources resources = context.getResources();

            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final int launcherLargeIconSize = activityManager.getLauncherLargeIconSize();

            // Icon size scaled down
            @SuppressWarnings("NumericCastThatLosesPrecision") final int badgeHeight = (int) (launcherLargeIconSize * 0.9f);
            // With S = 192, 192 * 0.9 = 172.8 truncates to 172, so the icon becomes 172x172.
            final int badgeWidth = badgeHeight;
            final Bitmap scaledIconBitmap = Bitmap.createScaledBitmap(bitmap, badgeWidth, badgeHeight, true);

            final Bitmap badgeBitmap = BitmapFactory.decodeResource(resources, R.drawable.badge_app_shortcut);
            // The canvas bitmap copies the scaled icon's pixel config, so the badge is drawn in
            // that format too.
            final Bitmap resultBitmap = Bitmap.createBitmap(launcherLargeIconSize, launcherLargeIconSize, scaledIconBitmap.getConfig());
            final Canvas canvas = new Canvas(resultBitmap);

            // Draw original icon into big bitmap
            final Matrix iconMatrix = new Matrix();
            // Shifting down by S minus the icon height (20 pixels in the example) makes the icon
            // touch the bottom edge; x stays 0, so it also touches the left edge.
            iconMatrix.postTranslate(0f, launcherLargeIconSize - badgeHeight);
            canvas.drawBitmap(scaledIconBitmap, iconMatrix, null);

            // Draw badge into big bitmap
            final int badgeXPosition = launcherLargeIconSize - badgeBitmap.getWidth();
            // The badge keeps its decoded resource size, so its x offset is S minus its width; a
            // badge wider than S gets a negative offset and is clipped on the left.
            final Matrix badgeMatrix = new Matrix();
            badgeMatrix.postTranslate(badgeXPosition, 0f);
            canvas.drawBitmap(badgeBitmap, badgeMatrix, null);

            return resultBitmap;
        }
    }

    /**
     * Holds the shared {@link AppListController} instance.
     */
    public abstract static class AppListControllerProvider {
        private static SelectableAppViewFactory sAppViewFactory;

        public static AppListController getAppListController() {
            // The view factory is created on the first call and the same object is returned
            // afterwards; the null check uses no locking.
            if (sAppViewFactory == null) {
                sAppViewFactory = new SelectableAppViewFactory();
            }
            return sAppViewFactory;
        }
    }

    /**
     * perform the action to do once we are sure that a given app is launched after download.
     */
    public abstract static class PlayOfferLaunchChecker {

        /**
         * this relies on {@link Manifest.permission#GET_PACKAGE_SIZE}.
         */
        public static void checkPlayOfferLaunches(Context context) {
            // Only packages with status INSTALL_SUCCESS are checked, and each result arrives later
            // through CacheSizeObserver rather than being returned here.
            Logger.logCall();

            final PlayDownloadRepository playDownloadRepository = new PlayDownloadRepository(ORMliteDatabaseManager.getInstance().getHelper());
            final List<String> packages = playDownloadRepository.getByDownloadStatusBlocking(EPlayDownloadStatus.INSTALL_SUCCESS);

            // The permission check applies only when there is something to check; an empty list
            // simply skips the loop, and a missing permission aborts before any query is made.
            if (packages.size() > 0 && (!AppUtils.hasPermission(context, Manifest.permission.GET_PACKAGE_SIZE))) {
                Logger.logException(new IllegalStateException("no GET_PACKAGE_SIZE permission"));
                return;
            }

            for (String packageName : packages) {
                // the cache size is queried through the hidden getPackageSizeInfo method
                final PackageManager pm = context.getPackageManager();
                try {
                    // The method is looked up by reflection for each package; if the lookup or the
                    // call fails, the stack trace is printed and the loop moves on to the next
                    // package.
                    final Method getCachedSizeMethod = pm.getClass().getMethod(
                            "getPackageSizeInfo",
                            new Class[]{
                                    String.class, IPackageStatsObserver.class
                            });
                    Logger.info("play offer: packageName: " + packageName + " checking cache size");
                    // A fresh observer is passed per package; it receives the PackageStats
                    // asynchronously and does the database update itself.
                    getCachedSizeMethod.invoke(pm, packageName, new CacheSizeObserver());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private static class CacheSizeObserver extends IPackageStatsObserver.Stub {
            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                // Null stats are reported as an analytics error; the succeeded flag is never
                // consulted, so non-null stats are processed even when it is false.
                if (pStats == null) {
                    final AnalyticsTracker.ErrorInfo errorInfo =
                            new AnalyticsTracker.ErrorInfo("failed to check app launch", "got null packageStats", "flow offers");
                    AnalyticsTracker.getInstance().reportError(errorInfo);
                    return;
                }

                // an app that has been launched has a cache
                final boolean launched = pStats.cacheSize != 0;
                // A cache size of 0 counts as not launched yet; the row keeps status
                // INSTALL_SUCCESS and is checked again on the next checkPlayOfferLaunches call.
                if (!launched) {
                    Logger.info(pStats.packageName + " was NOT launched yet");
                    return;
                }
                Logger.debug(pStats.packageName + " was launched");
                // Any non-zero cache, even a single byte, counts as a launch.
                markLaunched(pStats.packageName);
            }

            private void markLaunched(String packageName) {
                // A new repository is built here because the observer holds no reference to the
                // one used for the query.
                final PlayDownloadRepository playDownloadRepository = new PlayDownloadRepository(ORMliteDatabaseManager.getInstance().getHelper());
                final PlayDownloadDBItem playDownloadItem = playDownloadRepository.get(packageName);
                // A package with no download row is ignored, so nothing is reported for it.
                if (playDownloadItem == null) {
                    return;
                }

                final String trackingURL = playDownloadItem.getTrackingURL();
                // The tracking event is sent only when the row has a non-empty tracking URL; the
                // analytics conversion below is reported either way.
                final boolean sendTracking = !TextUtils.isEmpty(trackingURL);
                if (sendTracking) {
                    OffersTracker.sendTrackingEvent(packageName, trackingURL, "launch");
                }

                AnalyticsTracker.getInstance().reportConversion("launch", packageName, playDownloadItem.getFeatureName(),
                        "play", playDownloadItem.getCatalog(), playDownloadItem.isPreselected(),
                        playDownloadItem.getCustomDimensionsBundle());

                // Moving the row to LAUNCHED takes it out of the INSTALL_SUCCESS query, so the
                // launch is reported once per row unless something resets its status.
                playDownloadItem.setDownloadStatus(EPlayDownloadStatus.LAUNCHED);
                playDownloadRepository.update(playDownloadItem);
            }
        }
    }

    /**
     * Starts the self update download through the {@link DownloadManager}.
     */
    public abstract static class SelfUpdateDownloader {

        public static void startDownload(Intent intent, Service service) {
            Logger.logCall();
            // Every path through this method ends by stopping the service, whether the download
            // was enqueued or aborted.
            final boolean isDownloadManagerEnabled = AppUtils.isPackageEnabled(MainApplication.getContext(), "com.android.providers.downloads");
            Logger.log("isDownloadManagerEnabled = " + isDownloadManagerEnabled);
            if (!isDownloadManagerEnabled) {
                final SparseArray<String> extras = new SparseArray<>();
                extras.put(10, String.valueOf(2));
                AnalyticsTracker.getInstance().reportEvent("download - aborted", "downloadManager component disabled", extras);
                // Clearing the in-progress flag on abort allows a later self-update attempt to
                // start over.
                PreferencesManager.getInstance().putBoolean("com.ironsource.PREF_SELF_UPDATE_IS_CURRENTLY_IN_PROGRESS", false);
                service.stopSelf();
            } else {
                // The download receiver component is enabled before the request is enqueued.
                AppUtils.setComponentEnabled(MainApplication.getContext(), SelfUpdateDownloadReceiver.class, true);
                final DownloadManager downloadManager = (DownloadManager) MainApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                final String apkUrl = intent.getStringExtra("com.ironsource.EXTRA_LATEST_APK_VERSION_URL");
                final String apkSignature = intent.getStringExtra("com.ironsource.EXTRA_LATEST_APK_VERSION_SIGNATURE");
                final DownloadManager.Request request;
                try {
                    // The Request constructor throws IllegalArgumentException for URIs that are
                    // not http or https; the catch below clears the in-progress flag and stops the
                    // service.
                    request = new DownloadManager.Request(Uri.parse(apkUrl));
                    // Only N and later, or a preview build reporting the "N" codename, set an
                    // explicit destination; earlier versions leave the download manager's default
                    // location.
                    if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.N) || "N".equals(Build.VERSION.CODENAME)) {
                        final File externalFilesDir = service.getExternalFilesDir(null);
                        // The destination is built from the URL string treated as a relative path;
                        // when the external files dir is null the containment check is skipped.
                        if (externalFilesDir != null && !isInsideFolder(externalFilesDir, apkUrl)) {
                            throw new IllegalArgumentException("destination path is outside of the external files dir");
                        }
                        // Reached only when the resolved path stays inside the app's external
                        // files dir, or when that dir is null.
                        request.setDestinationInExternalFilesDir(service, null, apkUrl);
                    }
                } catch (IllegalArgumentException | IllegalStateException e) {
                    Logger.logException(e);
                    Logger.debug(e.getMessage());
                    PreferencesManager.getInstance().putBoolean("com.ironsource.PREF_SELF_UPDATE_IS_CURRENTLY_IN_PROGRESS", false);
                    service.stopSelf();
                    return;
                }
                request.setAllowedOverMetered(true);
                // The download runs with no system notification, and metered networks are allowed.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                final long enqueueId = downloadManager.enqueue(request);
                Logger.debug("saving enqueue id " + enqueueId + " in prefs");
                // The enqueue id and the expected signature are saved so that the completion
                // handling can match the finished download and verify it; the in-progress flag is
                // left set on this path.
                PreferencesManager.getInstance().putLong("com.ironsource.PREF_SELF_UPDATE_ENQUEUE_ID", enqueueId);
                PreferencesManager.getInstance().putString("com.ironsource.PREF_SELF_UPDATE_SIGNATURE", apkSignature);
                service.stopSelf();
            }
        }

        /**
         * Canonical paths resolve ".." and symlinks before comparing. With base /a/files,
         * "sub/x.apk" gives /a/files/sub/x.apk and passes, while "../x.apk" gives /a/x.apk and
         * fails; the trailing separator keeps a sibling such as /a/files2 from passing, and the
         * base itself never passes.
         */
        private static boolean isInsideFolder(File base, String subPath) {
            try {
                final String basePath = base.getCanonicalPath();
                final String targetPath = new File(base, subPath).getCanonicalPath();
                return targetPath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                // Any IOException counts as outside, which makes the caller reject the download.
                return false;
            }
        }
    }

    /**
     * Starts the home screen.
     */
    public abstract static class HomeLauncher {

        public static void startHome(Context context) {
            Logger.debug("start home intent");
            // CLEAR_TASK only takes effect together with NEW_TASK, and NEW_TASK also lets a
            // non-activity context start the home screen.
            final Intent intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                // Resolving is for logging only; a failure here is logged and does not stop the
                // launch attempt.
                final ComponentName resolveActivity = intent.resolveActivity(context.getPackageManager());
                Logger.debug("home intent resolved to componentName: " + resolveActivity);
            } catch (Exception e) {
                Logger.logException(e);
            }
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.logException(e);

                // The retry drops CLEAR_TASK but keeps NEW_TASK; if it also fails the error is
                // only logged and nothing is thrown to the caller.
                final Intent backupIntent = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        );
                try {
                    context.startActivity(backupIntent);
                } catch (Exception e2) {
                    Logger.logException(e2);
                }
            }
        }
    }

    public abstract static class FlowLauncher {

        public static Fragment createFragmentForFlow(String flowType){
            // The flow type is not read; every flow gets a new AppsFeedsContainerFragment.
            return AppsFeedsContainerFragment.newInstance();
        }

        public static FlowCallbacks createFlowHelper(BaseActivity activity,
                                                      Bundle flowHelpersCaller,
                                                      String flowType){
            final ScreenFlow flowHandler;
            // "primary" and "secondary" both get a DefaultScreenFlow; an unknown type is logged
            // and yields null, which callers must handle, and a null flowType throws
            // NullPointerException from the string switch.
            switch (flowType){
                case "primary":
                    flowHandler =  new DefaultScreenFlow(activity);
                    break;
                case "secondary":
                    flowHandler =  new DefaultScreenFlow(activity);
                    break;
                case "app drawer":
                    flowHandler = new AppDrawerFlowHelper(activity);
                    break;
                default:
                    flowHandler = null;
                    Logger.logException(new IllegalArgumentException("received unexpected flowType: " +flowType));
            }
            return flowHandler;
        }

        public static void startPromotion(String flowType){
            // The flow type is not read, and no completion action is passed to the promotion.
            PromotionManager.getInstance().showPromotion(MainApplication.getContext(), null);
        }

        public static void launchOffersFlow(String flowType, List<App> appList, OfferExtras offerExtras){
            final Context appContext = MainApplication.getContext();
            // The finish screen starts only when the promotion manager runs the runnable, while
            // offer execution is started right away without waiting for it.
            final Intent intent = DefaultFinishActivity.createIntent(appContext);
            PromotionManager.getInstance().showPromotion(appContext, new Runnable() {
                @Override
                public void run() {
                    appContext.startActivity(intent);
                }
            });
            OffersExecutionIntentService.startExecution(appList, offerExtras);
        }

    }

    public abstract static class EnvironmentCheck {

        public static boolean isSatisfied() {
            // Delegates entirely to EnvironmentUtils.isSatisfied.
            return EnvironmentUtils.isSatisfied();
        }
    }

    public abstract static class ButtonColors{

        public static int getPrimaryButtonColor() {
            @SuppressWarnings("deprecation")
            final int color = ContextCompat.getColor(MainApplication.getContext(), R.color.button_bright_primary_fillingNormal);
            return color;
        }

        public static void setPrimaryBackground(View view){
            // Fills the view with the theme's primary color, which can differ from the button
            // resource color used by setButtonBackground.
            view.setBackgroundColor(ThemeUtils.getPrimaryColor());
        }

        public static void setButtonBackground(View view){
            view.setBackgroundColor(getPrimaryButtonColor());
        }
    }

    public abstract static class PackageShortcutFlow {

        /**
         * Adds a shortcut for the downloaded package when the OS version requires it.
         * @param item: The downloaded item.
         */
        public static void addShortcutIfEnabled(DirectDownloadDBItem item){
            // The shortcut is created only on OS versions that AppUtils reports as unsupported; on
            // all others this does nothing.
            if (AppUtils.isUnsupportedOsVersion()) {
                AppShortcutCreator.createAppShortcut(MainApplication.getContext(), item.getPackageName());
            }
        }
    }
    
    public abstract static class InstallShortcutFlow {

        public static void createInstallShortcut(@NonNull final DirectDownloadDBItem dbItem, String packageName, boolean didDrop) {
            final APEAPIManager apeApiManager = APEAPIManager.INSTANCE;
            // When the shortcut was already dropped, no install shortcut is created. Otherwise it
            // is created only if the directInstallShortcutEnabled config key is enabled.
            final boolean showInstallNotification = !didDrop && apeApiManager.getFeeds().isEnabled(OobeSettings.ConfigKeys.DIRECT_INSTALL_SHORTCUT_ENABLED);
    
            // When the check passes, the label is resolved first; an empty label skips the
            // shortcut and reports an analytics error instead.
            if (showInstallNotification) {
                // The installed package's label is preferred, with the item's stored title as
                // fallback.
                final String appName = AppShortcutCreator.resolveAppLabel(packageName, dbItem);
                if (!TextUtils.isEmpty(appName)) {
                    final boolean isUnsupportedOsVersion = AppUtils.isUnsupportedOsVersion();
                    // On OS versions AppUtils reports as unsupported, the camouflage path is used,
                    // giving a badged icon and ThirdPartyAppShortcutActivity routing.
                    AppShortcutCreator.sendInstallShortcut(MainApplication.getContext(), packageName, appName, isUnsupportedOsVersion);
                    // The resolved label is written to the in-memory item only; nothing here saves
                    // the item.
                    dbItem.setTitle(appName);
                } else {
                    final AnalyticsTracker.ErrorInfo errorInfo = new AnalyticsTracker.ErrorInfo("failed to create app shortcut", "failed to get app label", "flow installer");
                    AnalyticsTracker.getInstance().reportError(errorInfo);
                }
            }
        }
    }
    public abstract static class OobeSkipHandler {

        public static void approveSkip(@NonNull Activity activity){
            // Analytics go out first; the registry then gets the activity while it is still alive,
            // and only after that is the activity finished and the app context initialized.
            AnalyticsTracker.getInstance().reportFunnelEvent(
                    new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - skip - approved").build());
            AnalyticsTracker.getInstance().reportUiEvent("skip dialog - ok - clicked", null);
            PostOOBEFlowRegistry.getInstance().skipFlow(activity);
            activity.finish();
            AppUtils.initAppContext(activity);
        }
    }

    public abstract static class PostponedNotification {

        public static void logNotificationShown(){
            // Reports the shown step as a funnel event; nothing here posts the notification.
            AnalyticsTracker.getInstance().reportFunnelEvent(
                    new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - start oobe notification - shown").build());
        }

        public static void logNotificationClicked() {
            // Reports the clicked step as a funnel event only.
            AnalyticsTracker.getInstance().reportFunnelEvent(
                    new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - start oobe notification - clicked").build());
        }

        public static void showNotification(@NonNull final Context context,
                                            final NotificationCompat.Builder builder,
                                            @NonNull ProductFeed feed,
                                            final ResultCallback<Void> callback) {


            // All three defaults come from resources, but only the content and ticker defaults are
            // passed into getProperty; the title default is chosen below.
            final String defaultTitleText = context.getResources().getString(R.string.OOBEPostPostponedNotification_titleText);
            final String defaultContentText = context.getResources().getString(R.string.OOBEPostPostponedNotification_contentText);
            final String defaultTickerText = context.getResources().getString(R.string.OOBEPostPostponedNotification_tickerText);

            final String titleText = feed.getProperty("secondaryFlowNotificationTitle", null);
            final String contentText = feed.getProperty("secondaryFlowNotificationText", defaultContentText);
            // The ticker falls back to the custom title before the default ticker: a feed with
            // title "Hi" and no ticker property gets ticker "Hi".
            final String tickerText = feed.getProperty("secondaryFlowNotificationTicker", titleText == null ? defaultTickerText : titleText);

            final NotificationCompat.BigPictureStyle bigPictureStyle;
            // A custom title is used both as the collapsed title and as the expanded big-picture
            // title; without one the default title fills both.
            if (titleText != null) {
                builder.setContentTitle(titleText);
                bigPictureStyle = new NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(titleText);
            } else {
                builder.setContentTitle(defaultTitleText);
                bigPictureStyle = new NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(defaultTitleText);
            }

            builder.setContentText(contentText)
                    .setTicker(tickerText)
                    .setSmallIcon(R.drawable.device_setup_notification_icon);

            // The summary line of the expanded view repeats the content text.
            final NotificationCompat.BigPictureStyle style = bigPictureStyle.setSummaryText(contentText);

            // Some substance needs downloading before we can post the notification. Start up a task to do it:
            final AsyncTask<Void, Void, Void> downloadImageTask = new AsyncTask<Void, Void, Void>() {

                // Runs on a background thread and mutates the caller's builder and style, so the
                // caller should not use the builder until the callback fires.
                @Override
                protected Void doInBackground(Void... params) {
                    // Get the notification's big picture - either the default banner or a custom banner downloaded off the net:
                    final Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.device_setup_notification_banner);
                    // The bundled banner is always decoded, even when a custom banner replaces it.
                    final Bitmap bitmapToUse;

                    final String customBannerUrl = feed.getProperty("secondaryFlowNotificationBanner", null);
                    if (!TextUtils.isEmpty(customBannerUrl)) {
                        // Load the custom banner sized to the screen width:
                        final int screenWidth = ScreenUtils.getScreenWidth(context);
                        final int targetWidth = screenWidth;
                        // The custom banner is requested at twice as wide as tall: a
                        // 1080-pixel-wide screen asks for 1080x540.
                        final int targetHeight = screenWidth / 2;

                        final Bitmap customBitmap = ImageLoaderHelper.getCachedBitmapResized(customBannerUrl, targetWidth, targetHeight);
                        // When the custom banner can't be loaded, an error with the URL is
                        // reported and the bundled banner is used, so the notification always has
                        // a big picture.
                        if (customBitmap == null) {
                            final SparseArray<String> extras = new SparseArray<>();
                            extras.put(11, customBannerUrl);
                            final AnalyticsTracker.ErrorInfo errorInfo = new AnalyticsTracker.ErrorInfo("failed to download image", "secondaryFlowNotificationBanner", "flow post OOBE");
                            errorInfo.addExtras(extras);
                            AnalyticsTracker.getInstance().reportError(errorInfo);
                            bitmapToUse = defaultBitmap;
                        } else {
                            bitmapToUse = customBitmap;
                        }
                    } else {
                        bitmapToUse = defaultBitmap;
                    }
                    style.bigPicture(bitmapToUse);

                    // The style is set on the builder before the large icon.
                    builder.setStyle(style);

                    // Download the notification's large Icon (optional):
                    final String largeIconUrl = feed.getProperty("secondaryFlowNotificationIcon", null);
                    // The large icon is optional: when it is absent nothing is set, and when it
                    // fails to load an error is reported and the builder keeps no large icon.
                    if (!TextUtils.isEmpty(largeIconUrl)) {
                        // The icon is requested as a square whose side comes from
                        // ScreenUtils.scaleForDensity.
                        final int pixelSize = ScreenUtils.scaleForDensity(context, 144, 480);
                        
                        final Bitmap largeIconBitmap = ImageLoaderHelper.getCachedBitmapResized(largeIconUrl, pixelSize, pixelSize);
                        if (largeIconBitmap != null) {
                            builder.setLargeIcon(largeIconBitmap);
                        } else {
                            final SparseArray<String> extras = new SparseArray<>();
                            extras.put(11, largeIconUrl);
                            final AnalyticsTracker.ErrorInfo errorInfo = new AnalyticsTracker.ErrorInfo("failed to download image", "secondaryFlowNotificationIcon", "flow post OOBE");
                            errorInfo.addExtras(extras);
                            AnalyticsTracker.getInstance().reportError(errorInfo);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the main thread once the background work finishes, including the
                    // paths where an image failed to load.
                    notifyCallback(result);
                }

                protected void notifyCallback(Void result) {
                    // The callback always receives null, whichever images were used.
                    callback.onResult(null /* success */);
                }

            };

            // Do the image download (off the main thread) and notify the callback after the download is complete:
            downloadImageTask.execute();
        }
    }

    public abstract static class EmptyIntentHandler {

        /**
         * Has an empty body, so every intent passed here is ignored.
         */
        public static void handleIntent(Intent intent) {

        }
    }
}
