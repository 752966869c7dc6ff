/*
 * Install action for a push message. It reads package name, app UUID and two display flags from
 * the deep link's action parameters, then uses the Aura SDK to fetch the app's offer data and
 * deliver it through Google Play. checkPreconditions, release and deliverApp all go through
 * fetchAppData, which caches the first successful result in appData so later calls reuse the same
 * offer and token. Offer and delivery failures are wrapped in PushMessageInstallException.
 */
package com.ironsource.aura.engage.sdk;

import android.content.Context;

import com.ironsource.aura.sdk.feature.delivery.DeliveryException;
import com.ironsource.aura.sdk.feature.delivery.DeliveryMethod;
import com.ironsource.aura.sdk.feature.delivery.GooglePlayDeliveryMethod;
import com.ironsource.aura.sdk.feature.offers.OfferLoadFailedException;
import com.ironsource.aura.sdk.feature.offers.OfferRequest;
import com.ironsource.aura.sdk.feature.offers.model.AppData;
import com.ironsource.aura.sdk.log.ALog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageInstallAction extends AbstractPushMessageAction {

    // Request TTL of one day
    private static long requestTtlMillis = 86_400_000;

    private AppData appData;
    private String appUuid;
    private String packageName;
    private boolean showIfNotMonetized;
    private boolean showIfAlreadyInstalled;

    // Supported action params
    private static final PushActionParam PARAM_APP_PACKAGE_NAME = new PushActionParam("appPackageName", true);
    private static final PushActionParam PARAM_APP_UUID = new PushActionParam("AppUUID", true);
    private static final PushActionParam PARAM_SHOW_IF_ALREADY_INSTALLED =
            new PushActionParam("showNotificationEvenIfAppAlreadyInstalled");
    private static final PushActionParam PARAM_SHOW_IF_NOT_MONETIZED =
            new PushActionParam("showNotificationEvenIfAppNotMonetized");
    private static final PushActionParam PARAM_DELIVERY_CHANNEL =
            new PushActionParam("deliveryChannel");

    /**
     * Boolean.parseBoolean returns true only for the text true in any letter case, so a missing or
     * malformed flag means false. The UUID and package may be null here; checkPreconditions
     * rejects that case.
     */
    PushMessageInstallAction(Context context, PushAction payload) throws PushMessageActionException {
        super(context, payload);

        // Parse action parameters
        showIfNotMonetized = Boolean.parseBoolean(payload.getActionParams().get(PARAM_SHOW_IF_NOT_MONETIZED.getName()));
        showIfAlreadyInstalled = Boolean.parseBoolean(payload.getActionParams().get(PARAM_SHOW_IF_ALREADY_INSTALLED.getName()));
        appUuid = payload.getActionParams().get(PARAM_APP_UUID.getName());
        packageName = payload.getActionParams().get(PARAM_APP_PACKAGE_NAME.getName());
    }

    @Override
    List<PushActionParam> getSupportedParams() {
        // Builds a new list on each call, as an anonymous ArrayList subclass with an instance
        // initializer.
        return new ArrayList<PushActionParam>() {{
            add(PARAM_APP_PACKAGE_NAME);
            add(PARAM_APP_UUID);
            add(PARAM_SHOW_IF_ALREADY_INSTALLED);
            add(PARAM_SHOW_IF_NOT_MONETIZED);
            add(PARAM_DELIVERY_CHANNEL);
        }};
    }

    /**
     * The first failing check throws. The order is: missing package or UUID; app already
     * installed, unless the flag allows it; the offer fetch; the catalog check, unless
     * showIfNotMonetized; and finally a delivery call with the extra true argument. A
     * DeliveryException there is logged and rethrown as an install failure. The fetched offer
     * stays cached for performAction.
     */
    @Override
    void checkPreconditions() throws PushMessageActionException {
        // Make sure APE has all it needs to deliver app
        if (packageName == null || appUuid == null) {
            String errMsg = "Data from engage server not valid: (package: " + packageName
                    + ", AppUUID: " + appUuid + ")";
            EngageLog.error(errMsg);
            throw new PushMessageInstallException(errMsg);
        }

        // Check if not installed
        if (!showIfAlreadyInstalled && Utils.containsInstalledApp(context, packageName)) {
            throw new PushMessageInstallException("App already installed: " + packageName);
        }

        // Fetch app data and check monetization
        AppData app = fetchAppData();
        if (!showIfNotMonetized && !"mc".equals(app.getCatalog())) {
            throw new PushMessageInstallException("Requested monetized app, but app is not monetized: " + packageName);
        }

        // Check if APE can deliver app
        try {
            AuraEngage.getInstance().getAuraSdk().getDeliveryApi()
                    .deliver(app.getToken(),
                            true,
                            new DeliveryMethod[]{new GooglePlayDeliveryMethod()});
        } catch (DeliveryException e) {
            String errMsg = "Validation failed since " + packageName + " cannot be delivered: " + e.getMessage();
            EngageLog.logException(errMsg, e);
            throw new PushMessageInstallException(errMsg, e);
        }
    }

    /**
     * Reports an impression for the app's offer token. fetchAppData returns the cached offer when
     * one was loaded and fetches it otherwise; a fetch failure is only logged.
     */
    @Override
    void release() {
        try {
            AuraEngage.getInstance().getAuraSdk().getDeliveryApi().reportAppImpression(fetchAppData().getToken());
        } catch (PushMessageActionException e) {
            EngageLog.error("Failed to report impression for " + packageName);
        }
    }

    @Override
    void performAction() throws PushMessageActionException {
        EngageLog.debug("Delivering app UUID: " + appUuid + "...");
        deliverApp();
    }

    /**
     * Only DeliveryException is wrapped here; a failure from fetchAppData is already a
     * PushMessageInstallException and passes through.
     */
    private void deliverApp() throws PushMessageActionException {
        try {
            AppData app = fetchAppData();

            EngageLog.debug("Got app from APE: " + app.getName() + " ");
            AuraEngage.getInstance().getAuraSdk().getDeliveryApi().deliver(app.getToken(),
                    new DeliveryMethod[]{new GooglePlayDeliveryMethod()});
        } catch (DeliveryException e) {
            String errMsg = "Failed to deliver app: " + e.toString();
            EngageLog.error(errMsg);
            throw new PushMessageInstallException(errMsg, e);
        }
    }

    /**
     * Null until fetchAppData has succeeded once.
     */
    public AppData getAppData() {
        return appData;
    }

    /**
     * Makes a synchronous offer request for the UUID with a one-day TTL and the campaign tracking
     * parameters. Only a success is stored, so after a failure the next call tries again.
     */
    private AppData fetchAppData() throws PushMessageActionException {
        if (appData != null) {
            return appData;
        } else {
            // Request app from APE
            OfferRequest request = new OfferRequest
                    .Builder(appUuid)
                    .setRequestTTL(requestTtlMillis)
                    .build();
            try {
                appData = AuraEngage.getInstance().getAuraSdk().getOffersApi().getAppSync(request, buildTrackingParams());
                EngageLog.debug("Got app data from APE: " + appData.getName());
                return appData;
            } catch (OfferLoadFailedException e) {
                String errMsg = "Failed to load app data from: " + e.getRequestUrl();
                EngageLog.logException(errMsg, e);
                throw new PushMessageInstallException(errMsg, e);
            }
        }
    }

    /**
     * Puts campaign id, variant id, channel, SDK version string and device id under one nested
     * object. A JSONException is logged and the object built so far is returned, so the nested key
     * may be missing.
     */
    private JSONObject buildTrackingParams() {
        // Send campaign metadata
        JSONObject trackingParams = new JSONObject();
        JSONObject engageParams = new JSONObject();
        try {
            engageParams.put("enci", String.valueOf(payload.getCampaignData().getCampaignId()));
            engageParams.put("envi", String.valueOf(payload.getCampaignData().getVariantId()));
            engageParams.put("chn", "engage");
            engageParams.put("ensv", "0.9.9-SNAPSHOT");
            engageParams.put("endi", AuraEngage.getInstance().getEngageDeviceId());
            trackingParams.put("eop", engageParams);
        } catch (JSONException e) {
            ALog.INSTANCE.e(e.toString());
        }
        return trackingParams;
    }
}
