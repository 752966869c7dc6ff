package com.ironsource.appmanager.validation;

import android.text.TextUtils;

import com.ironsource.apeapi.api.request.RequestHandler;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.AssetBundle;
import com.ironsource.apeapi.model.Feed;
import com.ironsource.apeapi.model.ProductFeed;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.utils.AppConfigs;
import com.ironsource.appmanager.logging.Logger;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Validates that all mandatory assets of an app are available for the given product feed.
 * Mandatory assets are:
 * 1. An asset bundle with a product icon
 * 2. A banner, when the app is listed in a feed whose configured view needs one
 */
public class AssetValidator implements RequestHandler {

    /** Validates the given app's data. */
    @Override
    public Result handle(ProductFeed feed, App app) {

        // Errors accumulate as ';'-separated messages, and every check runs even after an earlier
        // failure.
        StringBuilder errorMessageBuilder = new StringBuilder("");
        boolean isValid = true;
        AssetBundle appAssetMapper = app.getAssetBundle();
        // A missing bundle returns at once because every later check reads from it.
        if (appAssetMapper == null) {
            errorMessageBuilder.append("invalid asset mapper;");
            isValid = false;
            Logger.debug("appData.getAssetMapper() == null");
            Logger.debug(MessageFormat.format("appData for {0} is valid: {1}", app.getName(), isValid));
            return new Result(isValid, errorMessageBuilder.toString());

        }

        if (TextUtils.isEmpty(appAssetMapper.getIcon())) {
            Logger.debug("no icon");
            errorMessageBuilder.append("invalid icon;");
            isValid = false;
        }

        // Maps feed id to view name. The map is empty when the config is absent, and then no
        // banner is ever required.
        Map appUnitsConfig = AppConfigs.readAppUnitsConfig(feed);
        for (Feed unit : feed.getFeeds()) {

            if (appUnitsConfig.containsKey(unit.getFeedId())) {

                String viewName = "";
                // A non-String value records an error and leaves viewName as "", which is still
                // passed to requiresBanner.
                try {
                    viewName = (String) appUnitsConfig.get(unit.getFeedId());
                } catch (ClassCastException e) {
                    Logger.logException(e);
                    errorMessageBuilder.append(appUnitsConfig.get(unit.getFeedId())).
                            append(" -> could not be cast to String;");
                    isValid = false;
                }
                boolean isLazyBanner = AppHelpers.AppListControllerProvider.getAppListController().requiresBanner(viewName);
                if (isLazyBanner) {

                    // A missing banner makes the app invalid only in a unit that needs one and
                    // that lists the app.
                    if (TextUtils.isEmpty(appAssetMapper.getBanner())) {
                        // the banner is only needed if the app is listed in this feed
                        if (unit.getApps().contains(app)) {
                            errorMessageBuilder.append("invalid banner;");
                            isValid = false;
                        }
                    }
                }
            }
        }

        final String msgPattern = "appData for {0} is valid: {1}";
        final String msg = MessageFormat.format(msgPattern, app.getName(), isValid);
        Logger.debug(msg);
        return new Result(isValid, errorMessageBuilder.toString());
    }

}
