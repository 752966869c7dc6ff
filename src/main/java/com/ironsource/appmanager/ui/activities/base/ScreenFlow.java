/*
 * Drives a three-step screen sequence inside the host activity's container. First comes an intro
 * fragment, then an app selection fragment added to the back stack, then a finish step that
 * launches offers for the selected products or a promotion. The current step is kept in a private
 * enum that is saved and restored with the activity. The product feed state lives on the host,
 * which must implement PostOobeHost, and is persisted to a file on save. Back presses move the
 * selection step back to the intro.
 */
package com.ironsource.appmanager.ui.activities.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.ironsource.apeapi.internal.util.CommonUtils;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.listing.PostOobeHost;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.offers.OfferExtras;
import com.ironsource.appmanager.postoobe.ProductFeedEngagementState;
import com.ironsource.appmanager.ui.callbacks.ScreenFinishAware;
import com.ironsource.appmanager.ui.fragments.IntroFragmentFactory;
import com.ironsource.appmanager.ui.fragments.base.BaseIntroFragment;
import com.ironsource.appmanager.utils.StatusBarUtils;
import com.ironsource.appmanager.utils.ThemeUtils;

import java.io.File;
import java.util.List;

public abstract class ScreenFlow implements FlowCallbacks {
    protected FragmentActivity activity;
    private Screen currentScreen;
    protected String flowType;

    public ScreenFlow(BaseActivity activity) {
        this.activity = activity;
    }

    public void start(Bundle savedState, String flowType) {
        this.flowType = flowType;
        // The app drawer flow type leaves the analytics user id unset; every other type sets it.
        if (!"app drawer".equals(flowType)) {
            AnalyticsTracker.getInstance().setUserId(flowType);
        }
        boolean isFirstRun = savedState == null;
        // A fresh start begins at NO_SCREEN and immediately shows the intro. A restore only
        // reloads the step and the feed, since the fragment manager restores the fragments itself.
        if (isFirstRun) {
            currentScreen = Screen.NO_SCREEN;
            advanceScreen();
        } else {
            Logger.debug("restoring screen");
            currentScreen = (Screen) savedState.getSerializable("com.ironsource.STATE_CURRENT_SCREEN");
            ProductFeedEngagementState feed =
                ProductFeedEngagementState.restore(savedState.getString("KEY_PRODUCT_FEED_ENGAGEMENT_FILE_NAME"));
            setProductFeed(feed);
        }
    }

    public boolean handleBackPress() {
        boolean consumed = false;
        FragmentManager fm = activity.getSupportFragmentManager();
        //if this is a finish dummy activity delegate to fragment attached
        Fragment topFragment = fm.findFragmentById(R.id.container);
        ScreenFinishAware finishAware = null;
        // A top fragment that reports itself finishable consumes the back press with no change of
        // step.
        if (topFragment instanceof ScreenFinishAware) {
            finishAware = (ScreenFinishAware) topFragment;
        }
        if (finishAware != null && finishAware.isFinishable()) {
            consumed = true;
        }

        if (!consumed && currentScreen != null) {
            switch (currentScreen) {
            // At the intro step the step resets to NO_SCREEN but the press is not consumed, so the
            // activity handles it itself.
            case INTRO:
                currentScreen = Screen.NO_SCREEN;
                break;
            case SELECT_APPS:
                currentScreen = Screen.INTRO;
                // Popping the back stack undoes the selection fragment's replace and brings back
                // the intro fragment; on Lollipop and above the status bar color is reset to the
                // theme's.
                fm.popBackStack();
                if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                    int newStatusBarColor = ThemeUtils.getPrimaryDarkColor();
                    StatusBarUtils.setStatusBarColor(activity, newStatusBarColor);
                }
                consumed = true;
                break;
            case NO_SCREEN:
            case FINISH:
            default:
            }
        }
        if (consumed) {
            Logger.debug("fragment " + topFragment.getTag() + " consumed back press");
        }
        return consumed;
    }

    public void saveState(Bundle outState) {
        outState.putSerializable("com.ironsource.STATE_CURRENT_SCREEN", currentScreen);
        ProductFeedEngagementState feed = getProductFeed();
        if (feed != null) {
            // For example, flow type "secondary" persists to "pfes_secondary" in the app's files
            // directory. The path is saved only if persisting succeeds, so a failed write leaves
            // no file key in the bundle.
            String baseFileName = new File(activity.getFilesDir(), "pfes_" + flowType).getPath();
            boolean isPersisted = feed.persist(baseFileName);
            if (isPersisted) {
                outState.putString("KEY_PRODUCT_FEED_ENGAGEMENT_FILE_NAME", baseFileName);
            }
        }
    }

    public boolean advance() {
        return advanceScreen();
    }

    private boolean advanceScreen() {
        switch (currentScreen) {
        case NO_SCREEN:
            Bundle args = new Bundle();
            // The intro fragment receives the subclass request code and the flow type as
            // arguments. This replace adds no back stack entry, so back from the intro is left to
            // the activity.
            args.putInt("com.ironsource.appmanager.EXTRA_PRODUCT_FEED_REQUEST_CODE", getRequestCode());
            args.putString("com.ironsource.appmanager.EXTRA_FLOW_TYPE", flowType);
            BaseIntroFragment introFragment = IntroFragmentFactory.createFragment(flowType);
            introFragment.setArguments(args);
            activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, introFragment, "TAG_INTRO_FRAGMENT")
                .commit();
            currentScreen = Screen.INTRO;
            break;

        case INTRO:
            // Added to the back stack so that handleBackPress can pop it to return to the intro.
            activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.container,
                    AppHelpers.FlowLauncher.createFragmentForFlow(flowType),
                    "TAG_APP_FEEDS_CONTAINER_FRAGMENT")
                .addToBackStack(null)
                .commit();
            currentScreen = Screen.SELECT_APPS;
            break;

        case SELECT_APPS:
            // The step becomes FINISH before the launch, and false tells the host to close; a
            // later advance at FINISH falls to default and returns true without doing anything.
            currentScreen = Screen.FINISH;
            finishFlow();
            return false;
        default:
            break;
        }
        return true;
    }

    protected void finishFlow() {
        // Any non-empty selection, for example two of five products, goes to the offers flow
        // without auto-install; an empty selection starts the promotion instead.
        List selectedProducts = getProductFeed().getSelectedItems();
        boolean haveSelectedProducts = selectedProducts.size() > 0;
        if (haveSelectedProducts) {
            OfferExtras extras = new OfferExtras()
                .setAutoInstall(false)
                .setFeatureName("post OOBE");
            AppHelpers.FlowLauncher.launchOffersFlow(flowType, selectedProducts, extras);
        } else {
            AppHelpers.FlowLauncher.startPromotion(flowType);
        }
    }

    private ProductFeedEngagementState getProductFeed() {
        // The cast requires the hosting activity to implement PostOobeHost.
        return ((PostOobeHost) activity).getPostOobe();
    }

    private void setProductFeed(ProductFeedEngagementState productFeed) {
        ((PostOobeHost) activity).setPostOobe(productFeed);
    }

    protected abstract int getRequestCode();

    private enum Screen {
        NO_SCREEN, INTRO, SELECT_APPS, FINISH
    }
}
