/*
 * Checks an App for five required text fields (name, product ID, source, asset type and delivery
 * URL) and returns a Result with a validity flag and a reason string. Every check runs even after
 * one fails, so the reason collects one semicolon-terminated message per empty field. For example,
 * a missing name and delivery URL give "invalid name;invalid delivery url;". A null app yields
 * only "invalid app data;".
 */
package com.ironsource.apeapi.api;

import android.text.TextUtils;

import com.ironsource.apeapi.api.request.RequestHandler;
import com.ironsource.apeapi.internal.log.APELogManager;
import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.ProductFeed;

import java.text.MessageFormat;

class DefaultAppDataValidator implements RequestHandler
{
    @Override
    public Result handle(ProductFeed feedConfig, App appData)
    {
        // The reason starts empty, so a passing app returns valid=true with an empty reason rather
        // than null.
        String reason = "";
        boolean valid = true;

        if (appData == null) {
            APELogManager.debug("appData == null", APELogManager.ELogScope.LIB_DEVELOPER);
            reason += "invalid app data;";
            valid = false;
        } else {
            // TextUtils.isEmpty treats both null and "" as missing.
            if (TextUtils.isEmpty(appData.getName())) {
                reason += "invalid name;";
                APELogManager.debug("no name", APELogManager.ELogScope.LIB_DEVELOPER);
                valid = false;
            }
            if (TextUtils.isEmpty(appData.getProductId())) {
                APELogManager.debug("no package", APELogManager.ELogScope.LIB_DEVELOPER);
                reason += "invalid package;";
                valid = false;
            }
            if (TextUtils.isEmpty(appData.getSource())) {
                APELogManager.debug("no catalog", APELogManager.ELogScope.LIB_DEVELOPER);
                reason += "invalid catalog;";
                valid = false;
            }
            if (TextUtils.isEmpty(appData.getAssetType())) {
                APELogManager.debug("no install type", APELogManager.ELogScope.LIB_DEVELOPER);
                reason += "invalid install type;";
                valid = false;
            }
            if (TextUtils.isEmpty(appData.getDeliveryUrl())) {
                APELogManager.debug("no delivery URL", APELogManager.ELogScope.LIB_DEVELOPER);
                reason += "invalid delivery url;";
                valid = false;
            }
        }

        // The product ID is named in the log only when the app exists and has one; otherwise a
        // generic validity message is logged.
        if (appData != null && !TextUtils.isEmpty(appData.getProductId())) {
            APELogManager.debug(MessageFormat.format("AppData for ''{0}'' is valid: {1}",
                    appData.getProductId(),
                    String.valueOf(valid)), APELogManager.ELogScope.LIB_DEVELOPER);
        } else {
            APELogManager.debug(MessageFormat.format("AppData is valid: {0}", String.valueOf(valid)),
                    APELogManager.ELogScope.LIB_DEVELOPER);
        }

        return new Result(valid, reason);
    }
}
