/*
 * Hosts the post-setup app selection flow as a horizontal pager with one page per feed from the
 * host's ProductFeedEngagementState, followed by a single summary page. onViewCreated wires the
 * pager, the configurable top-right action, the navigation buttons and an engagement listener.
 * Each page change goes through onPageSelected, which recolors the background and status bar,
 * enables the feed position, updates the buttons and header title, and reports a screen view.
 * Selection changes flow back from the engagement state into the count badge and all live pages.
 * Install either finishes directly or first goes through an aggregated permissions dialog whose
 * result comes back via onActivityResult.
 */
package com.ironsource.appmanager.ui.fragments;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.internal.util.CommonUtils;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.Feed;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.reporting.keys.KeyProvider;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.listing.PostOobeHost;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.postoobe.ProductFeedEngagementState;
import com.ironsource.appmanager.ui.fragments.base.BaseFeedFragment;
import com.ironsource.appmanager.ui.fragments.base.PermissionsDialogFragment;
import com.ironsource.appmanager.ui.fragments.base.ScreenFinishFragment;
import com.ironsource.appmanager.ui.views.PageIndicatorView;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.utils.OobeDialogs;
import com.ironsource.appmanager.utils.ScreenUtils;
import com.ironsource.appmanager.utils.StatusBarUtils;
import com.ironsource.appmanager.utils.ThemeUtils;
import com.ironsource.appmanager.utils.ViewUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement PostOobeHost, because onViewCreated casts it to reach the
 * shared engagement state that feeds, selection and enabled positions all come from.
 */
public class AppsFeedsContainerFragment extends ScreenFinishFragment
        implements BaseFeedFragment.TitleVisibilityListener, AppsFeedFragment.FeedCallback {

    /**
     * Request code given to the aggregated permissions dialog as its target request;
     * onActivityResult matches on it to re-enable the install button and decide between finishing
     * and refreshing the pages.
     */
    private static final int FEED_ACTIVITY_REQUEST = 1;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onViewCreated, so a recreated
     * fragment keeps its page and does not re-read the top-right action from remote config.
     */
    private static final String SAVED_STATE_CURRENT_PAGE = "com.ironsource.appmanager.SAVED_STATE_CURRENT_PAGE";
    private static final String SAVED_STATE_TOP_RIGHT_ACTION = "com.ironsource.appmanager.SAVED_STATE_TOP_RIGHT_ACTION";

    private TextView nextButton;
    private TextView installButton;
    private ViewPager viewPager;
    private View backButton, separator;
    private TextView feedTitle;
    private ImageView feedIcon;
    private ImageView logo;
    private ViewSwitcher viewSwitcher;

    /**
     * True while the viewSwitcher shows the full header; onTitleVisibilityChanged flips it so that
     * showNext and showPrevious are called only on a real change and never twice in a row.
     */
    private boolean headerShown = true;

    /**
     * Shared by the page listener, the button handlers and the permission callbacks; it also
     * tracks the live page fragments by position.
     */
    private AppsFeedsPagerAdapter pagerAdapter;

    protected ViewGroup headerLayout;
    private TextView skipButton;
    
    protected ViewGroup mainLayout;

    private ImageView selectedItemsBagIcon;
    private TextView selectedItemsCount;

    private ViewGroup footerLayout;

    private View footerShadow;
    private PageIndicatorView pageIndicator;

    /**
     * Null until the first background color is applied; afterwards it holds the last target color,
     * which the next animation starts from.
     */
    protected Integer cachedBackgroundColor;

    /**
     * Top-right mode: 1 shows the selected-items bag, 2 a skip dialog, 3 a skip-to-summary button,
     * and any other value hides both controls.
     */
    private int topRightAction;
    private ProductFeedEngagementState postOobeManager;
    /**
     * Registered in onViewCreated and removed in onDestroyView, so the engagement state stops
     * calling into views that no longer exist.
     */
    private ProductFeedEngagementState.EngagementListener postOobeListener;

    private View topPart;

    public static AppsFeedsContainerFragment newInstance() {
        return new AppsFeedsContainerFragment();
    }

    /**
     * Measures the view at most screen-wide with unbounded height to find its natural height, then
     * grows it from 1px to that height. For a 200px target, halfway through the animation the
     * height is set to 100px.
     */
    private static void expandView(final View view, long duration) {
        view.clearAnimation();
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getContext().getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            public boolean willChangeBounds() {
                return true;
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT rather than the fixed measured value, so
                // the view can still resize when its content changes later.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }
        };

        a.setDuration(duration);
        a.setInterpolator(view.getContext(), android.R.interpolator.decelerate_cubic);
        view.startAnimation(a);
    }

    /**
     * Shrinks the view from its current measured height to nothing and makes it GONE on the last
     * frame. With 200px at a quarter of the way, the height becomes 200 - 50 = 150px. The height
     * is not reset, so expandView sets it back to 1px before growing again.
     */
    private static void collapseView(final View view, long duration) {
        view.clearAnimation();
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                }else{
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);
        a.setInterpolator(view.getContext(), android.R.interpolator.decelerate_cubic);
        view.startAnimation(a);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_screen_apps_feeds_container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A restored instance reads back its page and mode; a fresh one starts on page 0 and takes
        // the mode from remote config.
        postOobeManager = ((PostOobeHost) getActivity()).getPostOobe();
        final List<Feed> feeds = postOobeManager.getFeedData().getFeeds();

        // The adapter's page count is the feed count plus one summary page, so with 3 feeds
        // positions 0 to 2 are feeds and position 3 is the summary.
        pagerAdapter = new AppsFeedsPagerAdapter(getChildFragmentManager(), feeds.size());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
                // Nothing to do
            }

            @Override
            public void onPageSelected(int pos) {
                AppsFeedsContainerFragment.this.onPageSelected(pos, feeds);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Nothing to do
            }

        });

        final int currentPage = (savedInstanceState == null) 
                ? 0 : savedInstanceState.getInt(SAVED_STATE_CURRENT_PAGE, 0);

        Logger.debug("currentPage:" + currentPage);
        // Marks the starting position as reached in the engagement state before any page-change
        // event fires, including a restored position.
        postOobeManager.enablePosition(currentPage);
        
        topRightAction = (savedInstanceState == null) 
                ? (APEAPIManager.INSTANCE.getFeeds().getValue(OobeSettings.ConfigKeys.POST_OOBE_TOP_RIGHT_ACTION)) 
                    : savedInstanceState.getInt(SAVED_STATE_TOP_RIGHT_ACTION, 1);
        
        switch (topRightAction) {
            case 1: // selected items bag
                setSkipClickListener(selectedItemsBagIcon,APEAPIManager.INSTANCE.getFeeds().getValue(OobeSettings.ConfigKeys.POST_OOBE_SKIP_TO_SUMMARY_BUTTON_ENABLED));
                skipButton.setVisibility(View.GONE);
                break;
            case 2: // skip dialog
                skipButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        OobeDialogs.showSkipDialog(getActivity());
                    }
                });
                hideSelectedItemsBag();
                break;
            case 3: // skip to summary
                setSkipClickListener(skipButton, true);
                hideSelectedItemsBag();
                break;
            default:
                hideSelectedItemsBag();
                skipButton.setVisibility(View.GONE);
                break;
        }

        ThemeUtils.loadBrandLogo(logo, OobeSettings.ConfigKeys.REMOTE_BRANDING_SMALL_LOGO,
            R.drawable.brand_logo_small, R.drawable.brand_logo_small_brandless_place_holder);

        pageIndicator.setNumPages(pagerAdapter.getCount());
        pageIndicator.setCurrentPage(currentPage);

        // Runs the page-selected logic once by hand, because the pager listener only fires on
        // later changes; at this point the pager may not yet have instantiated the page fragment,
        // so the fragment lookups inside can find nothing.
        onPageSelected(currentPage, feeds);

        // Repeats the feed color here because onPageSelected already applied it; the second call
        // animates from the cached color to the same color.
        if (pagerAdapter.isFeedPage(currentPage)) {
            applyFeedBackgroundColor(currentPage, feeds);
        }

        updateNavigationButtons(currentPage, pagerAdapter);
        updateSelectedCount();

        animateHeaderAndFooterIn();

        // report the initial page on the next main loop pass
        final int initialPage = currentPage;
        // Posting delays the lookup until after the current pass, when the pager has had a chance
        // to record the fragment for this position through instantiateItem.
        MainApplication.getHandler().post(new Runnable() {

            @Override
            public void run() {
                trackFeedImpression(initialPage, pagerAdapter);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No bound check here: the next button is shown only on feed pages, so at most
                // this moves onto the summary page.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        installButton.setTextColor(ThemeUtils.getButtonTextColor(null));
        ThemeUtils.clearStyle(installButton);
        installButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ArrayList<App> selected = postOobeManager.getSelectedItems();
                // Finishes directly when aggregated permissions are off or nothing is selected;
                // otherwise a permissions dialog must confirm first.
                if (!isAggregatedPermissionsEnabled() || selected.size() <= 0) {
                    confirmInstall(selected.size());
                } else {
                    // The button stays disabled until onActivityResult receives
                    // FEED_ACTIVITY_REQUEST, which keeps a second tap from opening another dialog.
                    installButton.setEnabled(false);
                    PermissionsDialogFragment permissionsDialog =
                            AppHelpers.FlowFragments.createFragment(selected, true);
                    permissionsDialog.setTargetFragment(AppsFeedsContainerFragment.this, FEED_ACTIVITY_REQUEST);


                    // The install button is visible only on the summary page, so the current
                    // page's fragment is the summary fragment, which this cast expects to
                    // implement KeyProvider.
                    KeyProvider summary = (KeyProvider) pagerAdapter.getFragments().get(viewPager.getCurrentItem());
                    permissionsDialog.showWithParent(getFragmentManager(),summary, "com.ironsource.appmanager.HTCAppPermissionsDialogFragment");

                    AnalyticsTracker.getInstance()
                            .reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder(
                                    "oobe - aggregated permissions screen impression")
                                    .build());

                }
            }
        });


        // Read now, while the fragment is attached, because the posted runnable uses it later.
        final float dimension = getResources().getDimension(R.dimen.touchOffsetTolerance);

        ((View) backButton.getParent()).post(new Runnable() {

            @Override
            public void run() {
                // The listener and the extended touch area are set from a runnable posted to the
                // parent, so they take effect after the current layout pass.
                backButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                });
                ViewUtils.addTouchArea(backButton, dimension);
            }
        });

        postOobeListener = new ProductFeedEngagementState.EngagementListener() {
            @Override
            public void onSelectionChanged(App app, boolean selected) {
                // Every selection change also re-runs the navigation update and tells each live
                // page about the changed app.
                updateSelectedCount();
                propagatePermissionResult(app);
            }

            @Override
            public void onEnabledChanged() {
                updateSelectedCount();
            }
        };
        postOobeManager.addListener(postOobeListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permissions dialog result either finishes with the current selection count or, when
        // cancelled, refreshes all pages with no specific app.
        switch (requestCode) {
            case FEED_ACTIVITY_REQUEST:
                installButton.setEnabled(true);
                if (resultCode == Activity.RESULT_OK) {
                    confirmInstall(postOobeManager.countSelected());
                } else {
                    propagatePermissionResult(null);
                }
                break;

            // Results with this request code are passed on, only when they are RESULT_OK, to
            // whichever page fragment is current.
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    ((Fragment) pagerAdapter.getFragments().get(viewPager.getCurrentItem())).onActivityResult(requestCode, resultCode, data);
                }
                break;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_STATE_CURRENT_PAGE, viewPager.getCurrentItem());
        outState.putInt(SAVED_STATE_TOP_RIGHT_ACTION, topRightAction);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guards against a view destroyed before onViewCreated ran, when no listener was
        // registered.
        if (postOobeListener != null) {
            postOobeManager.removeListener(postOobeListener);
        }
    }

    @Override
    public void bindViews(View containerView) {
        super.bindViews(containerView);

        // Every view field used elsewhere is resolved here, so each handler above expects
        // bindViews to have run first through the base class.
        headerLayout = (ViewGroup) containerView.findViewById(R.id.appsFeedsContainer_headerLayout);

        // Top container
        skipButton = (TextView) containerView.findViewById(R.id.appFeedsContainer_skipButton);
        mainLayout = (ViewGroup) containerView.findViewById(R.id.appsFeedsContainer_mainLayout);
        selectedItemsBagIcon = (ImageView) containerView.findViewById(R.id.appFeedsContainer_numSelectedItemsBagIV);
        selectedItemsCount = (TextView) containerView.findViewById(R.id.appFeedsContainer_numSelectedItemsTV);

        // Bottom container
        footerLayout = (ViewGroup) containerView.findViewById(R.id.appsFeedsContainer_footerLayout);
        footerShadow = containerView.findViewById(R.id.appFeedsContainer_footerTopShadowIV);
        pageIndicator = (PageIndicatorView) containerView.findViewById(R.id.appFeedsContainer_pageIndicator);
        nextButton = (TextView) containerView.findViewById(R.id.appFeedsContainer_nextButton);
        installButton = (TextView) containerView.findViewById(R.id.appFeedsContainer_installButton);
        viewPager = (ViewPager) containerView.findViewById(R.id.appFeedsContainer_appsFeedsViewPager);

        topPart = containerView.findViewById(R.id.appFeedsContainer_topPart);
        backButton = containerView.findViewById(R.id.appFeedsContainer_backButton);
        separator = containerView.findViewById(R.id.appFeedsContainer_separator);

        feedTitle = (TextView) containerView.findViewById(R.id.appFeedsContainer_feedTitleTV);
        feedIcon = (ImageView) containerView.findViewById(R.id.appFeedsContainer_feedIconIV);
        viewSwitcher = (ViewSwitcher) containerView.findViewById(R.id.appFeedsContainer_viewSwitcher);

        logo = (ImageView) containerView.findViewById(R.id.appFeedsContainer_logoIV);
    }

    @Override
    public void onScrollHintHidden(Fragment fragment) {

        // Only instantiated pages are in the map, so the loop walks its keys instead of every
        // position; the page that hid its hint is skipped and every other live feed page
        // recomputes its title visibility.
        SparseArray<Fragment> fragments = pagerAdapter.getFragments();
        for (int i = 0; i < fragments.size(); i++) {

            Fragment f = fragments.get(fragments.keyAt(i));
            if (f instanceof AppsFeedFragment && f != fragment) {
                ((AppsFeedFragment) f).computeTitleVisibility();
            }
        }

    }

    @Override
    public void onTitleVisibilityChanged(boolean titleVisible) {

        // A visible title brings back the full header; a hidden one swaps in a compact title for
        // the current page.
        if (titleVisible) {

            if (!headerShown) {
                headerShown = true;
                viewSwitcher.setInAnimation(getContext(), R.anim.slide_in_down);
                viewSwitcher.setOutAnimation(getContext(), R.anim.slide_out_down);
                viewSwitcher.showNext();
            }

        } else {

            int position = viewPager.getCurrentItem();

            List<Feed> list = postOobeManager.getFeedData().getFeeds();

            // The summary page has no entry in the feed list, so it gets a fixed title and no
            // icon; any other position indexes the feed list directly.
            if (pagerAdapter.isSummaryPage(position)) {
                feedTitle.setText(getResources().getString(R.string.summary_title));
                feedIcon.setVisibility(View.GONE);
            } else {

                Feed f = list.get(position);
                feedTitle.setText(f.getName());
                feedIcon.setVisibility(View.VISIBLE);

                // A feed without an icon URL hides the icon view instead of leaving whatever image
                // was last loaded into it.
                if (!TextUtils.isEmpty(f.getIcon())) {
                    ImageLoaderHelper.displayImage(f.getIcon(), feedIcon);
                }else {
                    feedIcon.setVisibility(View.GONE);
                }

            }

            if (headerShown) {
                headerShown = false;
                viewSwitcher.setInAnimation(getContext(), R.anim.slide_in_up);
                viewSwitcher.setOutAnimation(getContext(), R.anim.slide_out_up);
                viewSwitcher.showPrevious();
            }
        }


    }

    @Override
    public boolean isFinishable() {
        // Back on any page after the first moves one page back and consumes the event; on page 0
        // it returns false so the activity handles back itself.
        int currentItem = viewPager.getCurrentItem();
        if (currentItem > 0) {
            viewPager.setCurrentItem(currentItem - 1);

            // handled here by moving to the previous page
            return true;
        }
        // let activity flow
        return false;
    }

    protected boolean isAggregatedPermissionsDisabled() {
        return !isAggregatedPermissionsEnabled();
    }

    protected boolean isAggregatedPermissionsEnabled() {
        return APEAPIManager.INSTANCE.getFeeds().getValue(OobeSettings.ConfigKeys.AGGREGATED_PERMISSIONS_DIALOG_ENABLED);
    }

    /**
     * The finish listener is called before the funnel event, with the count confirmed at install
     * time.
     */
    protected void finishFlow(int selectedCount) {
        screenFinishedListener.onComplete();

        trackFinish(selectedCount);
    }

    protected boolean areBothTrue(boolean condition1, boolean condition2) {
        return condition1 && condition2;
    }

    private void hideSelectedItemsBag() {

        selectedItemsBagIcon.setVisibility(View.GONE);
        selectedItemsCount.setVisibility(View.GONE);
    }

    /**
     * Mode 1 passes the remote-config flag here, so the bag opens the skip dialog only when that
     * flag is on; mode 3 always passes true.
     */
    private void setSkipClickListener(View skipView, boolean isClickable) {
        if (isClickable) {
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSkipToSummaryDialog();
                }
            });
        } else {
            skipView.setSoundEffectsEnabled(false);
        }
    }

    private void showSkipToSummaryDialog() {

        // The summary is the last page, so its index is count - 1; with 3 feeds this is 3.
        final int summaryIndex = viewPager.getAdapter().getCount() - 1;

        boolean isInSummary = viewPager.getCurrentItem() == summaryIndex;
        if (isInSummary) {
            // already in summary. don't do anything
            return;
        }

        AnalyticsTracker.getInstance().reportUiEvent("skip to summary", "button click");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(R.string.appsFeed_skipToSummaryDialog_title);

        // The message counts only selected items on enabled positions, which are the ones that
        // remain after the skip deselects the rest.
        int selectedItemsCount = postOobeManager.getEnabledSelectedItems().size();
        String message;
        switch (selectedItemsCount) {
            case 0:
                message = getContext().getString(R.string.appsFeed_skipToSummaryDialog_messageNoItems);
                break;
            case 1:
                message = getContext().getString(R.string.appsFeed_skipToSummaryDialog_messageSingular);
                break;
            default:
                String template = getContext().getString(R.string.appsFeed_skipToSummaryDialog_messagePlural);
                // The plural template is formatted with the count as its first argument, so 4
                // selected items fill 4 into the template.
                message = MessageFormat.format(template, selectedItemsCount);
                break;
        }


        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton(R.string.common_cancel, null);
        dialogBuilder.setPositiveButton(R.string.common_skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().reportUiEvent("skip to summary", "dialog - skip clicked");

                // Selections on positions not yet enabled are dropped before jumping, so the
                // summary and the badge show only what the user could have seen.
                postOobeManager.deselectDisabled();
                viewPager.setCurrentItem(summaryIndex);
                updateSelectedCount();
            }
        });

        dialogBuilder.show();
    }


    /**
     * Runs on each page change and once from onViewCreated: feed pages take their own color and
     * enable their position, while the summary takes the theme's primary color with an explicit
     * primary-dark status bar color.
     */
    private void onPageSelected(int currentPos, List<Feed> feedData) {

        pageIndicator.setCurrentPage(currentPos);

        if (pagerAdapter.isFeedPage(currentPos)) {
            applyFeedBackgroundColor(currentPos, feedData);
            
            postOobeManager.enablePosition(currentPos);
        } else if (pagerAdapter.isSummaryPage(currentPos)) {
            animateBackgroundColor(ThemeUtils.getPrimaryColor(),
                    ThemeUtils.getPrimaryDarkColor(),
                    pagerAdapter.isSummaryPage(currentPos));
        }
        updateNavigationButtons(currentPos, pagerAdapter);

        // The fragment may be missing when the pager has not instantiated or has already destroyed
        // this position, so the title sync and the reload run only for a live BaseFeedFragment.
        Fragment currentFragment = pagerAdapter.getFragments().get(currentPos);
        if (currentFragment != null && currentFragment instanceof BaseFeedFragment) {
            onTitleVisibilityChanged(((BaseFeedFragment) currentFragment).isTitleVisible());
        }
        
        trackFeedImpression(currentPos, pagerAdapter);
    }
    
    /**
     * Refreshes the top-right control, the expandable top part and the next or install button for
     * the given position; it is called on page changes, at start and after permission results.
     */
    private void updateNavigationButtons(int currentPos, AppsFeedsPagerAdapter pagerAdapter) {

        final int selected = postOobeManager.getSelectedItems().size();
        final boolean inSummary = pagerAdapter.isSummaryPage(currentPos);
        final boolean hasSelection = selected > 0;

        switch (topRightAction) {
        case 1: // selected items bag
            // The bag is not clickable on the summary page, since skipping to the summary from
            // there does nothing.
            selectedItemsBagIcon.setClickable(!inSummary);
            break;
        
        case 3: // skip to summary
            skipButton.setVisibility(inSummary ? View.GONE : View.VISIBLE);
            break;
            
        default:
            break;
        
        }

        final int timeToAnimate = getResources().getInteger(R.integer.animationDuration_short);

        // With aggregated permissions off, the top part expands only on the summary page with at
        // least one selection and collapses when either of these stops being true; the visibility
        // checks keep it from re-animating while already in that state.
        if (isAggregatedPermissionsDisabled()) {
            if (areBothTrue(inSummary, hasSelection)) {

                if (topPart.getVisibility() != View.VISIBLE) {

                    expandView(topPart, timeToAnimate);
                    // The separator starts fully transparent and fades in alongside the expansion,
                    // and fades out alongside the collapse.
                    separator.setAlpha(0);
                    separator.animate().alpha(1).setDuration(timeToAnimate);

                }
            } else if (topPart.getVisibility() == View.VISIBLE) {
                collapseView(topPart, timeToAnimate);
                separator.animate().alpha(0).setDuration(timeToAnimate);
            }
        }

        if (!pagerAdapter.isSummaryPage(currentPos)) {

            installButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);

        } else {
            // The install label depends only on whether anything is selected.
            int installLabel = AppHelpers.FlowFragments.getInstallButtonLabel(hasSelection);
            installButton.setText(getString(installLabel));
            installButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        }

    }
    

    /**
     * Reloads the page's content and sends a screen view under the page's key. The custom
     * dimension holds the pager's current item, counted from 1, rather than the position argument.
     */
    private void trackFeedImpression(int position, AppsFeedsPagerAdapter pagerAdapter) {
        Fragment fragment = pagerAdapter.getFragments().get(position);
        if (fragment != null && fragment instanceof BaseFeedFragment) {
            ((BaseFeedFragment) fragment).reloadContent();


            String key = ((BaseFeedFragment) fragment).getKey();

            SparseArray<String> customDimensionValues = new SparseArray<String>();
            customDimensionValues.put(10, String.valueOf(viewPager.getCurrentItem() + 1));

            AnalyticsTracker.getInstance().sendScreenView(key, customDimensionValues);
        }
    }

    private void propagatePermissionResult(App app) {
        // Refreshes the buttons first, since the selection count may have changed. A null app
        // tells every live page that nothing is current; otherwise only the current page is told
        // that the change is current to it.
        AppsFeedsPagerAdapter pager = (AppsFeedsPagerAdapter) viewPager.getAdapter();
        updateNavigationButtons(viewPager.getCurrentItem(), pager);

        for (int i = 0; i < pager.getCount(); i++) {
            BaseFeedFragment feed = (BaseFeedFragment) pager.getFragments().get(i);
            if (feed != null) {
                if (app == null) {
                    feed.onAppUpdated(null, false);
                } else {
                    feed.onAppUpdated(app, i == viewPager.getCurrentItem());
                }
            }
        }
    }

    /**
     * The count is kept only in bag mode. Hiding it with INVISIBLE keeps its layout space, so the
     * bag icon does not shift as the count goes between zero and non-zero.
     */
    private void updateSelectedCount() {

        final boolean topRightIsBag = (topRightAction == 1);

        if (!topRightIsBag) {
            // do not bother to update
            return;
        }
        int selectedApps = postOobeManager.countSelected();
        boolean hasSelection = selectedApps > 0;

        if (hasSelection) {
            selectedItemsCount.setVisibility(View.VISIBLE);
            selectedItemsCount.setText(String.valueOf(selectedApps));
        } else {
            selectedItemsCount.setVisibility(View.INVISIBLE);
        }
    }

    private void animateHeaderAndFooterIn() {

        // Measured with unspecified specs to get each bar's own height before layout. The header
        // starts one height above its place, and the footer and its shadow start one height below
        // theirs.
        headerLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int headerInitialY = headerLayout.getMeasuredHeight();

        footerLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int footerInitialY = footerLayout.getMeasuredHeight();

        AnimatorSet headerAndFooterAnimation = new AnimatorSet();
        headerAndFooterAnimation.playTogether(
                ObjectAnimator.ofFloat(headerLayout, "translationY", -headerInitialY, 0f),
                ObjectAnimator.ofFloat(footerLayout, "translationY", footerInitialY, 0f),
                ObjectAnimator.ofFloat(footerShadow, "translationY", footerInitialY, 0f));
        headerAndFooterAnimation.setDuration(600L).start();

        // The pager rises from 200dp below and slightly overshoots its place, over 800ms, while
        // the bars take 600ms.
        float animationRange = ScreenUtils.dpToPx(MainApplication.getContext(), 200);

        AnimatorSet feedListAnimation = new AnimatorSet();
        feedListAnimation.playTogether(
                ObjectAnimator.ofFloat(viewPager, "translationY",
                        animationRange, 0f));
        feedListAnimation.setInterpolator(new OvershootInterpolator(1));
        feedListAnimation.setDuration(800L).start();
    }

    private void applyFeedBackgroundColor(int currentPos, List<Feed> feedData) {

        // An empty color string and one that Color.parseColor rejects both end in the theme's
        // primary color; only the rejected case is reported and logged.
        String hexColor = feedData.get(currentPos).getColor();
        Integer color;

        try {
            boolean hasValue = !TextUtils.isEmpty(hexColor);
            color = (hasValue) ? Color.parseColor(hexColor) : null;
        } catch (IllegalArgumentException e) {
            String errorMessage = "failed to parse string '" + hexColor + "' as color";

            AnalyticsTracker.getInstance()
                    .reportError(new AnalyticsTracker.ErrorInfo(
                            "invalid feed data",
                            errorMessage,
                            "flow post OOBE"));

            IllegalArgumentException exception = new IllegalArgumentException(errorMessage, e);
            Logger.logException(exception);

            color = null;
        }

        color = (color == null) ? ThemeUtils.getPrimaryColor() : color;
        applyBackgroundColor(color);
    }

    private void applyBackgroundColor(int color) {
        // Passing -1 makes the status bar follow a darkened copy of the background color.
        animateBackgroundColor(color, -1, false /* isSummaryPage */);
    }


    /**
     * @param color          the background color to animate to
     * @param statusBarColor the status bar color to animate to, if -1 is passed, the color
     *                       will be automatically darkened.
     * @param isSummaryPage  true if the current page is the summary page.
     */
    protected void animateBackgroundColor(int color, int statusBarColor, boolean isSummaryPage) {
        // True when an explicit status bar color is given; in that case the status bar gets its
        // own animator instead of following the background.
        boolean darkenStatusBar = statusBarColor != -1;

        // The first call sets the colors at once with no animation, and so does the status bar
        // even when an explicit color is given.
        if (cachedBackgroundColor == null) {

            cachedBackgroundColor = color;
            mainLayout.setBackgroundColor(color);

            int finalBackgroundColor = color;
            int statusBarDrawingColor = !darkenStatusBar ? ThemeUtils.darkenColor(finalBackgroundColor) : statusBarColor;
            StatusBarUtils.setStatusBarColor(getActivity(), statusBarDrawingColor);

        } else {

            // The running background animator is kept in mainLayout's tag so that a fast page
            // change cancels it and starts the new one from the cached target color.
            if (mainLayout.getTag() != null) {
                ((ValueAnimator) mainLayout.getTag()).cancel();
            }

            // The explicit status bar color animates from the bar's current color, and only on
            // Lollipop and later.
            if (darkenStatusBar && CommonUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                createColorAnimator(StatusBarUtils.getStatusBarColor(getActivity()), statusBarColor, new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer statusBarColor = (Integer) animation.getAnimatedValue();
                        StatusBarUtils.setStatusBarColor(getActivity(), statusBarColor);
                    }
                });
            }

            ValueAnimator valueAnimator = createColorAnimator(
                    cachedBackgroundColor,
                    color,
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {

                            Integer val = (Integer) animation.getAnimatedValue();
                            mainLayout.setBackgroundColor(val);
                            // With -1 passed, each frame sets the status bar to a darkened copy of
                            // that frame's background color.
                            if (!darkenStatusBar) {
                                StatusBarUtils.setStatusBarColor(getActivity(), ThemeUtils.darkenColor(val));
                            }

                        }
                    }
            );

            mainLayout.setTag(valueAnimator);

            // The cache is set to the target color, not the color shown mid-animation, so the next
            // change starts from this target.
            cachedBackgroundColor = color;
        }


    }

    /**
     * Starts and returns an ARGB animation between the two colors.
     */
    protected ValueAnimator createColorAnimator(int color, int color2, ValueAnimator.AnimatorUpdateListener listener) {
        // Waits 150ms, then runs for 450ms, so a color change takes 600ms in all.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, color2);
        valueAnimator.setStartDelay(150);
        valueAnimator.setDuration(450);
        valueAnimator.addUpdateListener(listener);
        valueAnimator.start();
        return valueAnimator;
    }

    private void confirmInstall(int selectedCount) {
        final AppsFeedsContainerFragment currentFragment = this;

        // A negative count is logged as an exception, and the flow goes on with that count.
        if (selectedCount < 0) {
            Logger.logException(new IllegalArgumentException("number of selected items can not be lower than 0"));
        }

        final int count = selectedCount;

        // The finish step is handed to the network check as a runnable, together with the count,
        // and finishFlow then receives that same count.
        OobeDialogs.runWithNetworkCheck(getActivity(), count, new Runnable() {

            @Override
            public void run() {
                currentFragment.finishFlow(count);
            }
        });
    }

    private void trackFinish(int selected) {
        AnalyticsTracker.getInstance().reportFunnelEvent(new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - finish")
                .setValue(selected)
                .build()
        );
    }


    /**
     * Keeps its own map from position to live fragment, filled in instantiateItem and cleared in
     * destroyItem, because the state adapter destroys pages that are off screen.
     */
    private static class AppsFeedsPagerAdapter extends FragmentStatePagerAdapter {

        private int feedCount;

        private SparseArray<Fragment> fragments = new SparseArray<>();


        public AppsFeedsPagerAdapter(FragmentManager fragmentManager, int feedCount) {
            super(fragmentManager);

            this.feedCount = feedCount;
        }

        public SparseArray<Fragment> getFragments() {
            return fragments;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;
            if (isFeedPage(position)) {

                // Positions below the feed count become feed pages, each built with its own
                // position.
                fragment = AppsFeedFragment.newInstance(position);
            } else if (isSummaryPage(position)) {

                fragment = AppsSummaryFragment.newInstance();
            } else {
                // no page at this position
                fragment = null;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may restore a saved fragment rather than call getItem, so the
            // reference is taken here, where both paths pass through.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            // keep a reference to the fragment at this position
            fragments.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            //remove reference at this position
            fragments.remove(position);

            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return feedCount + 1; // feeds plus the summary page
        }

        /**
         * Positions 0 to feedCount - 1 are feeds and the position equal to feedCount is the
         * summary; any other position is neither.
         */
        public boolean isFeedPage(int position) {
            return position < feedCount;
        }

        public boolean isSummaryPage(int position) {
            return position == feedCount;
        }
    }

}
