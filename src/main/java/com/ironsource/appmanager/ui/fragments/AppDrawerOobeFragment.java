/*
 * Intro screen for the app drawer flow that supplies overrides to the shared intro base class. It
 * provides a returning-user title, a flow name that is also turned into request headers, and a
 * feed request whose GUID and cache TTL come from the feed settings.
 */
package com.ironsource.appmanager.ui.fragments;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.api.request.RequestConfig;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.utils.AppConfigs;
import com.ironsource.appmanager.utils.ThemeUtils;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.ui.fragments.base.BaseIntroFragment;

public class AppDrawerOobeFragment extends BaseIntroFragment {

    public static AppDrawerOobeFragment newInstance() {
        return new AppDrawerOobeFragment();
    }

    @Override
    protected void updateTitle() {
        // This flow uses the returning-user title.
        welcomeText.setText(getString(R.string.intro_title_returningUser));
        // Brandless themes also get the huge title text size; otherwise the title style is left
        // unchanged.
        if (ThemeUtils.isBrandless()) {
            applyTitleStyle(R.dimen.textSize_huge);
        }
    }

    @Override
    protected String getFlowName() {
        return "app drawer OOBE";
    }

    @Override
    protected RequestConfig.Builder getRequest() {
        // Requests with priority 1 and a limit of Integer.MAX_VALUE, so the whole feed arrives at
        // once. The feed GUID and cache TTL are both read from the feed settings.
        return new RequestConfig.Builder(
            APEAPIManager.INSTANCE.getFeeds().get(OobeSettings.ConfigKeys.APP_DRAWER_FEED_GUID),
            1).setPriority(1)
            .setLimit(Integer.MAX_VALUE)
            .setHandler(AppHelpers.HelperFactory.createApeApiHandler())
            .setCacheTtl(APEAPIManager.INSTANCE.getFeeds().get(OobeSettings.ConfigKeys.APP_DRAWER_FEED_TTL_MILLS).longValue())
            .setHeaders(AppConfigs.createParams(getFlowName()));
    }

    /**
     * This key string differs from the flow name returned by getFlowName.
     */
    @Override
    public String getKey() {
        return "app drawer intro";
    }

    /**
     * Always returns false, so this screen reports itself as not finishable whatever its state.
     */
    @Override
    public boolean isFinishable() {
        return false;
    }
}
