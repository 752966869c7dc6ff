package com.ironsource.aura.sdk.feature.delivery;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.feature.delivery.apk.ApkDeliveryEnqueueIntentService;
import com.ironsource.aura.sdk.feature.delivery.database.PlayDownloadDBItem;
import com.ironsource.aura.sdk.feature.delivery.database.QueryHelper;
import com.ironsource.aura.sdk.feature.delivery.model.DeliveryMethodData;
import com.ironsource.aura.sdk.feature.delivery.model.Token;
import com.ironsource.aura.sdk.feature.offers.model.AppData;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;

/**
 * An implementation of {@link DeliveryApi}: Google Play deliveries open OfferUrlResolverActivity and
 * are stored in the PlayDownload table; APK deliveries are queued through
 * ApkDeliveryEnqueueIntentService.
 */
public class Delivery implements DeliveryApi {

    private final Context context;

    public Delivery(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void deliver(String token, DeliveryMethod... deliveryMethods) throws DeliveryException {
        deliver(token, false, deliveryMethods);
    }

    @Override
    public void deliver(String token, boolean validateOnly, DeliveryMethod... deliveryMethods) throws DeliveryException {
        Token decodedToken = decode(token);
        for (DeliveryMethod deliveryMethod : deliveryMethods) {
            DeliveryMethodData deliveryMethodData = decodedToken.getDeliveryMethodByType(deliveryMethod.getType());
            if (deliveryMethodData == null) {
                continue;
            }
            if (validateOnly) {
                ALog.INSTANCE.d(decodedToken.getPackageName() + " can be delivered by " + deliveryMethod.getType());
            } else if (deliveryMethod instanceof ApkDeliveryMethod) {
                ApkDeliveryEnqueueIntentService.enqueue(context, decodedToken, (ApkDeliveryMethod) deliveryMethod);
            } else {
                deliverByGooglePlay(decodedToken, deliveryMethodData);
            }
            return;
        }
        throw new DeliveryException("None of the delivery methods is supported by the offer of " + decodedToken.getPackageName());
    }

    @Override
    public void reportAppImpression(String token) {
        Token decodedToken;
        try {
            decodedToken = decode(token);
        } catch (DeliveryException e) {
            ALog.INSTANCE.e("Failed to report impression: " + e.getMessage());
            return;
        }
        DeliveryMethodData activeDeliveryMethod = decodedToken.getDeliveryMethodDatas().get(0);
        AnalyticsReportManager.getInstance().reportEventConversion("impression", decodedToken.getPackageName(),
                activeDeliveryMethod.getType().asString(), decodedToken.getCatalogName(), decodedToken.isPreselected(), null);
        String impressionUrl = activeDeliveryMethod.getProperties() != null
                ? activeDeliveryMethod.getProperties().getImpressionURL() : null;
        if (impressionUrl == null || impressionUrl.isEmpty()) {
            return;
        }
        final String packageName = decodedToken.getPackageName();
        VolleyRequestManager.INSTANCE.performRequest(context, new StringRequest(Request.Method.GET, impressionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.INSTANCE.d("Reported impression of " + packageName);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ALog.INSTANCE.e("Failed to report impression of " + packageName + ": " + error);
                    }
                }));
    }

    private void deliverByGooglePlay(Token token, DeliveryMethodData deliveryMethodData) {
        // One row per package: a delivered-again package has its row reset.
        PlayDownloadDBItem item = QueryHelper.getItemByPackageName(PlayDownloadDBItem.class, token.getPackageName());
        if (item == null) {
            item = new PlayDownloadDBItem(token.getPackageName(), token.getCatalogName(), token.isPreselected(),
                    GooglePlayDeliveryStatus.REDIRECTED_TO_STORE);
        } else {
            item.setStatus(GooglePlayDeliveryStatus.REDIRECTED_TO_STORE);
        }
        item.setClickTime(System.currentTimeMillis());
        item.save();

        Intent intent = new Intent(context, OfferUrlResolverActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(OfferUrlResolverActivity.EXTRA_PACKAGE_NAME, token.getPackageName());
        if (deliveryMethodData.getProperties() != null) {
            intent.putExtra(OfferUrlResolverActivity.EXTRA_CLICK_URL, deliveryMethodData.getProperties().getClickURL());
        }
        intent.putExtra(OfferUrlResolverActivity.EXTRA_ICON_URL, token.getIconUrl());
        intent.putExtra(OfferUrlResolverActivity.EXTRA_CATALOG, token.getCatalogName());
        intent.putExtra(OfferUrlResolverActivity.EXTRA_PRESELECTED, token.isPreselected());
        context.startActivity(intent);
    }

    private static Token decode(String token) throws DeliveryException {
        Token decodedToken;
        try {
            decodedToken = AppData.decodeToken(token);
        } catch (RuntimeException e) {
            throw new DeliveryException("Invalid offer token", e);
        }
        if (decodedToken == null || decodedToken.getDeliveryMethodDatas() == null
                || decodedToken.getDeliveryMethodDatas().isEmpty()) {
            throw new DeliveryException("Invalid offer token");
        }
        return decodedToken;
    }
}
