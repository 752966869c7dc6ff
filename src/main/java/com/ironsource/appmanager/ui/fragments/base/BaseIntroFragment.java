/*
 * Intro screen base that requests the product feed, shows a loading, ready or error state, and
 * then lets the user continue, open the terms, skip or postpone. The hosting activity must
 * implement PostOobeHost, and the loaded feed is kept on it as a ProductFeedEngagementState, so a
 * rebuilt view that finds a stored state goes straight to READY instead of loading again.
 * startLoading registers installListener under the request code from the arguments and then sends
 * the request built by the subclass's getRequest. On either outcome the listener unregisters
 * itself, stores or clears the host's state and switches the UI state.
 */
package com.ironsource.appmanager.ui.fragments.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ironsource.apeapi.api.ApiConfig;
import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.FeedManager;
import com.ironsource.apeapi.api.request.RequestConfig;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.reporting.keys.KeyProvider;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.app.MainApplication;
import com.ironsource.appmanager.listing.PostOobeHost;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.LocaleConfigData;
import com.ironsource.appmanager.oobe.LocaleHelper;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.postoobe.ProductFeedEngagementState;
import com.ironsource.appmanager.ui.activities.URLDisplayActivity;
import com.ironsource.appmanager.ui.callbacks.ScreenFinishAware;
import com.ironsource.appmanager.utils.FeedReporter;
import com.ironsource.appmanager.utils.ImageLoaderHelper;
import com.ironsource.appmanager.utils.OobeDialogs;
import com.ironsource.appmanager.utils.Prefs;
import com.ironsource.appmanager.utils.ScreenOrientation;
import com.ironsource.appmanager.utils.StatusBarUtils;
import com.ironsource.appmanager.utils.ThemeUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Base for intro screens that load the product feed before the user can continue.
 */
public abstract class BaseIntroFragment extends ScreenFinishFragment implements KeyProvider, ScreenFinishAware {
    
    //==============================================================================================
    // Ui
    //==============================================================================================
    
    protected ImageView brandLogo;
    /**
     * Views open to subclasses; they are bound in bindViews and used by updateTitle,
     * applyTitleStyle and setUiState.
     */
    protected TextView welcomeText;
    protected View     introImage;
    protected View     continueButton;
    protected View     termsButton;
    
    //==============================================================================================
    // end - Ui
    //==============================================================================================
    
    private View     rootLayout;
    private View     skipLayout;
    private View     footerLayout;
    private View     progressLayout;
    private View     errorLayout;
    private Button   tryAgainButton;
    private View     postponeButton;
    private View     continueDisclaimerLayout;
    private View     createdByText;
    private View     actionsContainer;
    /**
     * The attached activity, cast in onAttach and cleared in onDetach; the feed listener and
     * onViewCreated read and write the loaded feed state through it.
     */
    private PostOobeHost host;
    /**
     * Request code read from the arguments in onViewCreated; startLoading registers the listener
     * with the feed manager under this code.
     */
    private int productFeedRequestCode;
    
    /**
     * The response listener for the initial product feed loading
     */
    private FeedManager.FeedListener installListener = new FeedManager.FeedListener() {
        
        // Reports dropped and deselected apps under the subclass's flow name, unregisters itself
        // so later feed results don't reach this screen, then hands the feeds config to the host
        // and shows the actions.
        @Override
        public void onSuccess(ApiConfig apiConfig) {
            Logger.logCall();
            // report stats
            FeedReporter.reportDroppedApps(apiConfig.getFeeds(), getFlowName());
            // report deselected apps
            FeedReporter.reportDeselectedApps(apiConfig.getAppDataList(), getFlowName());
            // unhook listener
            APEAPIManager.INSTANCE.getApps().removeListener(installListener);
            // wrap the loaded feed config in the engagement state
            ProductFeedEngagementState state = new ProductFeedEngagementState(apiConfig.getFeedsConfig());
            // Keeping the state on the host is what lets onViewCreated skip loading when the view
            // is rebuilt.
            host.setPostOobe(state);
            setUiState(EUIState.READY);
        }
        
        // Clears any stored state on the host, so the next view creation loads again, then
        // switches to the error layout with its try-again and postpone buttons.
        @Override
        public void onError(String errorDescription) {
            Logger.logCall();
            // unhook listener
            APEAPIManager.INSTANCE.getApps().removeListener(installListener);
            host.setPostOobe(null);
            // show error state!
            Logger.logCall();
            setUiState(EUIState.ERROR);
        }
    };
    
    @Override
    public void onStart() {
        super.onStart();
        // send the screen view to analytics
        AnalyticsTracker.getInstance().sendScreenView(getKey(), (SparseArray) null);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement PostOobeHost; the feed
        // listener and onViewCreated rely on this cast.
        this.host = (PostOobeHost) activity;
    }
    
    @Override
    public void onDetach() {
        this.host = null;
        super.onDetach();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_screen_intro;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // color the status bar
        StatusBarUtils.setStatusBarColor(getActivity(), ThemeUtils.getPrimaryDarkColor());
        // Relies on rootLayout having been bound by bindViews before this line.
        ThemeUtils.applyDefaultStyle(rootLayout);
    
        Bundle arguments = getArguments();
        // getInt gives 0 if the request code is missing; a missing flow type leaves flowType null,
        // which the postpone handler treats as the secondary flow.
        productFeedRequestCode = arguments.getInt("com.ironsource.appmanager.EXTRA_PRODUCT_FEED_REQUEST_CODE");
        final String flowType = arguments.getString("com.ironsource.appmanager.EXTRA_FLOW_TYPE");
        
        // Load intro image
        ImageLoaderHelper.NoOpImageListener listener = new ImageLoaderHelper.NoOpImageListener(){
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                super.onLoadingFailed(s, view, failReason);
                // report customisation error
                AnalyticsTracker.getInstance().reportError(new AnalyticsTracker.ErrorInfo("customisation failed","welcome screen image",null));
            }
        };
        String welcomeScreenCustomImageURL = Prefs.getInstance().getString("com.ironsource.appmanager.PREF_CUSTOM_INTRO_IMAGE_URL", "");
        Logger.debug("welcomeScreenCustomImageURL: " + welcomeScreenCustomImageURL);
        // Only a custom image that is already cached is shown, with the same width passed to the
        // cache check and to loadImage; otherwise the bundled intro image is used and the saved
        // URL is cleared, so an uncached URL is dropped rather than downloaded here.
        int screenWidth = ScreenOrientation.getFeedWidth(getActivity());
        // first check if welcome screen image in cache
        if (ImageLoaderHelper.isImageCached(welcomeScreenCustomImageURL, screenWidth, -1)) {
            // set intro image from cache
            ThemeUtils.loadImage(
                    (ImageView) introImage, // image view
                    welcomeScreenCustomImageURL, // custom intro image URL
                    screenWidth, // image max width
                    R.drawable.intro_image, // fallback image
                    R.drawable.custom_image_intro_screen_place_holder, // show place holder while loading
                    listener, // reports loading failures
                    null);
        } else {
            // this code will set intro image to local drawable
            ((ImageView) introImage).setImageResource(R.drawable.intro_image);
            // clear the saved custom image url
            Prefs.getInstance().putString("com.ironsource.appmanager.PREF_CUSTOM_INTRO_IMAGE_URL", "");
        }

        // Also sets the title through updateTitle, which subclasses may override.
        updateBrandLogo();

        int buttonTextColor = ThemeUtils.getButtonTextColor("intro");
        AppHelpers.IntroViewHelper.setButtonTextColor(continueButton, buttonTextColor);
        
        tryAgainButton.setTextColor(getResources().getColor(R.color.error_button_text));
        
        // Resets the intro helper, tells the inherited screen-finished listener the screen is
        // done, and reports the start of the wizard.
        continueButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AppHelpers.IntroViewHelper.reset();
                
                // notify that the screen is finished
                screenFinishedListener.onComplete();
                
                // report wizard start
                OobeDialogs.reportOobeStart();
            }
        });
    
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTerms();
            }
        });

        // check uiState
        if (host.getPostOobe() == null) {
            // No feed state on the host yet, so fetch it; a state left by an earlier load on this
            // host goes to READY without a new request.
            startLoading();
        } else {
            setUiState(EUIState.READY);
        }
       
        // init Skip Feature using AppHelpers
        if (AppHelpers.IntroViewHelper.isFeatureEnabledForFlow(flowType)) {
            // Skip is wired only for flows the helper enables; otherwise the skip layout is GONE
            // and takes no space.
            AppHelpers.IntroViewHelper.setSkipClickListener(skipLayout, getActivity());
        } else {
            skipLayout.setVisibility(View.GONE); // don't show skip button
        }
        
        // Try again calls startLoading, which re-registers the listener that the failed attempt
        // removed and puts the UI back in LOADING.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().reportUiEvent("error - try again - clicked", null);
                startLoading();
            }
        });
        
        // Records the postponement for the primary flow, or for the secondary flow for any other
        // flow type including null, then closes the activity.
        postponeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().reportUiEvent("error - postpone - clicked", null);
                if ("primary".equals(flowType)) {
                    PostOOBEFlowRegistry.getInstance().onPrimaryFlowPostponed();
                } else {
                    PostOOBEFlowRegistry.getInstance().onSecondaryFlowPostponed();
                }
                getActivity().finish();
            }
        });
    }
    
    /**
     * Runs after onViewCreated, so the views are bound; when the feature is on, the disclaimer's
     * clickable span opens the same terms as the terms button.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // set up the disclaimer only if the feature is enabled
        Boolean isFeatureAllowed = AppHelpers.IntroViewHelper.isOobeFeatureEnabled();
        if (!isFeatureAllowed) {
            return;
        }

        AppHelpers.IntroViewHelper.setupDisclaimer(continueDisclaimerLayout, termsButton, skipLayout, actionsContainer, new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        openTerms();
                    }
        });
    }
    
    /**
     * Removing the listener before the views go away keeps a late feed result from calling
     * setUiState or touching the host for this view.
     */
    @Override
    public void onDestroyView() {
        // stop listening for loading completion
        APEAPIManager.INSTANCE.getApps().removeListener(installListener);
        super.onDestroyView();
    }
    
    /**
     * Builder for the feed request; startLoading calls it on each load, so each retry builds a new
     * RequestConfig.
     */
    protected abstract RequestConfig.Builder getRequest();

    /**
     * Flow name passed to the dropped and deselected app reports.
     */
    protected abstract String getFlowName();
    
    /**
     * The possible UI cases for this screen
     */
    protected static enum EUIState {
        /** During the product feed download. */
        LOADING,
        /** Successful product feed download. */
        READY,
        /** Failed product feed download. */
        ERROR
    }
    
    /**
     * Each state changes only some views and leaves the rest as the earlier state set them. READY
     * does not restore the background, status bar, intro image, footer or error layout that ERROR
     * changes; it relies on LOADING, which does, and the try-again path goes through LOADING
     * before READY.
     */
    protected void setUiState(EUIState state) {
        Logger.debug("new uiState:" + state);
        
        switch (state) {
            case LOADING:
                // Actions are disabled and INVISIBLE, keeping their space, until the feed has
                // loaded.
                actionsContainer.setEnabled(false);
                ThemeUtils.applyDefaultStyle(rootLayout);
                introImage.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                actionsContainer.setVisibility(View.INVISIBLE);
                continueDisclaimerLayout.setVisibility(View.INVISIBLE);
                break;
            case READY:
                actionsContainer.setVisibility(View.VISIBLE);
                actionsContainer.setEnabled(true);
                // The disclaimer is shown only when the OOBE feature is on, the same check
                // onViewStateRestored uses before setting it up.
                if (AppHelpers.IntroViewHelper.isOobeFeatureEnabled()) {
                    continueDisclaimerLayout.setVisibility(View.VISIBLE);
                }
                progressLayout.setVisibility(View.INVISIBLE);
                break;
            case ERROR:
                // ERROR paints the background and status bar in the error color and swaps the
                // intro image for the error layout; the actions container keeps the visibility it
                // had.
                int errorColor = ContextCompat.getColor(MainApplication.getContext(), R.color.error_background);
                rootLayout.setBackgroundColor(errorColor);
                StatusBarUtils.setStatusBarColor(getActivity(),errorColor);
                introImage.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.INVISIBLE);
                break;
        }
    }
    
    /**
     * This method takes care of updating title and styling it (size and color).
     * Overriding this method will allow different title behavior on inheriting screens.
     */
    protected void updateTitle() {
        // Brandless mode uses its own title with the thin style at the extraHuge size; the branded
        // title keeps the styling from the layout.
        if (ThemeUtils.isBrandless()) {
            welcomeText.setText(getString(R.string.intro_title_brandless));
            applyTitleStyle(R.dimen.textSize_extraHuge);
        } else {
            welcomeText.setText(getString(R.string.intro_title));
        }
    }

    /**
     * titleTextSize is a dimension resource id; getDimension turns it into pixels, which are
     * applied with COMPLEX_UNIT_PX so density scaling is not applied twice.
     */
    protected void applyTitleStyle(int titleTextSize) {
        // TextView.setTextAppearance(int) exists from API 23; older versions go through
        // TextViewCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            welcomeText.setTextAppearance(R.style.TextAppearance_Thin);
        } else {
            TextViewCompat.setTextAppearance(welcomeText, R.style.TextAppearance_Thin);
        }
        welcomeText.setTextColor(ResourcesCompat.getColor(getResources(),
                R.color.text_bright_primary, getActivity().getTheme()));
        welcomeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(titleTextSize));
        // we also need to update margin
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) welcomeText.getLayoutParams();
        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.introScreen_marginTop);
        welcomeText.setLayoutParams(layoutParams);
    }

    /**
     * Take care on initiating product feed loading for the intro screen.
     */
    protected void startLoading() {
        // The UI switches to LOADING and the listener is registered before the request is sent, so
        // a result that arrives at once still finds the listener.
        setUiState(EUIState.LOADING);
        // listen for error/success
        APEAPIManager.INSTANCE.getApps().addListener(productFeedRequestCode, installListener);
    
        RequestConfig requestConfig = getRequest().build();
        APEAPIManager.INSTANCE.getApps().requestFeed(requestConfig);
    }
    
    /**
     * Binds each view field from the intro layout; setUiState and the click setup in onViewCreated
     * use these fields, so each ID must exist in the layout.
     */
    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        rootLayout = view.findViewById(R.id.intro_rootLayout);
        skipLayout = view.findViewById(R.id.intro_skip_layout);
        footerLayout = view.findViewById(R.id.intro_footerLayout);
        progressLayout = view.findViewById(R.id.intro_progressLayout);
        errorLayout = view.findViewById(R.id.intro_errorLayout);
        tryAgainButton = (Button)view.findViewById(R.id.intro_error_tryAgainButton);
        postponeButton = view.findViewById(R.id.intro_error_postponeButton);
        brandLogo = (ImageView)view.findViewById(R.id.intro_brandLogoIV);
        welcomeText = (TextView)view.findViewById(R.id.intro_welcomeTV);
        introImage = view.findViewById(R.id.intro_introIV);
        continueButton = view.findViewById(R.id.intro_continueButton);
        continueDisclaimerLayout = view.findViewById(R.id.intro_continueButtonDisclaimerLayout);
        termsButton = view.findViewById(R.id.intro_termsButton);
        createdByText = view.findViewById(R.id.intro_createdByTV);
        actionsContainer = view.findViewById(R.id.intro_actionsContainer);

    }

    /**
     * Prefers the terms URL from the locale config and falls back to the feed config value; an
     * empty URL is reported as an error instead of opening URLDisplayActivity, and the click is
     * reported in both cases.
     */
    private void openTerms(){
        //Open terms
        Intent intent = new Intent(getActivity(), URLDisplayActivity.class);
        String termsUrl;
        LocaleConfigData localeConfig = LocaleHelper.getLocaleConfig();
        // Both the locale config and its terms URL must be non-null for the locale URL to be used.
        boolean isLocaleSettingsAvailable = localeConfig != null && localeConfig.getTermsUrl() != null;
        if (isLocaleSettingsAvailable) {
            termsUrl = localeConfig.getTermsUrl().toString();
            Logger.verbose("terms url set based on locale settings. url="+termsUrl);
        } else {
            termsUrl = APEAPIManager.INSTANCE.getFeeds().getConfigValue(OobeSettings.ConfigKeys.TERMS_URL);
            Logger.verbose("using default terms url. url="+termsUrl);
        }

        if (TextUtils.isEmpty(termsUrl)) {
            // don't crash if no terms are set.
            Logger.debug("terms termsUrl is empty");
            AnalyticsTracker.getInstance().reportError(new AnalyticsTracker.ErrorInfo("url error", "terms termsUrl is empty", "flow post OOBE"));
        } else {
            intent.putExtra("com.ironsource.appmanager.EXTRA_SCREEN", "terms");
            intent.putExtra("com.ironsource.appmanager.EXTRA_URL", termsUrl);
            getActivity().startActivity(intent);
        }
        AnalyticsTracker.getInstance().reportUiEvent("terms - clicked", null);
    }

    /**
     * Sets the title first, then hides the logo in brandless mode or loads the remote big logo,
     * passing two bundled drawables.
     */
    private void updateBrandLogo() {
        updateTitle();
        // check if branding exists (used for style)
        if (ThemeUtils.isBrandless()) {
            brandLogo.setVisibility(View.GONE); // hide brandLogo
        } else {
            // set brand logo from remote data if needed
            ThemeUtils.loadRemoteImage(brandLogo,
                    OobeSettings.ConfigKeys.REMOTE_BRANDING_BIG_LOGO,
                    R.drawable.brand_logo_big,
                    R.drawable.brand_logo_big_brandless_place_holder);
        }
    }
}
