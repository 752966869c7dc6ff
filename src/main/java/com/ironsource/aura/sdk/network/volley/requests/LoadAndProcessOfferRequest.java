/*
 * Loads a product feed with a GET request, parses it into ProductFeedData and prunes its feeds
 * before the listener sees them. processProductFeed first drops invalid apps from every feed. For
 * each feed it then applies the request's OffersFilter and delivery-method check and trims the
 * feed to its app limit. Every dropped app goes into one shared FilteredAppData list with its
 * reason, and each is reported as an analytics event once pruning is done. The OfferRequest
 * supplies the ttl values, the filter, the delivery method, the default limit and part of the
 * cache key.
 */
package com.ironsource.aura.sdk.network.volley.requests;

import android.util.SparseArray;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.NetworkError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ironsource.aura.sdk.analytics.AnalyticsConsts;
import com.ironsource.aura.sdk.analytics.AnalyticsReportManager;
import com.ironsource.aura.sdk.api.Aura;
import com.ironsource.aura.sdk.feature.offers.OfferRequest;
import com.ironsource.aura.sdk.feature.offers.OffersFilter;
import com.ironsource.aura.sdk.feature.offers.model.AppData;
import com.ironsource.aura.sdk.feature.offers.model.AppFeedData;
import com.ironsource.aura.sdk.feature.offers.model.FilteredAppData;
import com.ironsource.aura.sdk.feature.offers.model.ProductFeedData;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.network.volley.VolleyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Product Feed parsing request
 */
public class LoadAndProcessOfferRequest extends BaseAuraJsonRequest<ProductFeedData> {

    private JsonParser jsonParser;

    private OfferRequest offerRequest;

    public LoadAndProcessOfferRequest(String url,
                                      OfferRequest offerRequest,
                                      Response.Listener<ProductFeedData> listener,
                                      Response.ErrorListener errorListener) {
        // Both cache lifetimes are read from the OfferRequest, so offerRequest must be non-null
        // here.
        super(Method.GET, url, offerRequest.getRequestTtl(), offerRequest.getRequestSoftTtl(),
                listener, errorListener);
        this.offerRequest = offerRequest;

        jsonParser = new JsonParser();
    }

    @Override
    public String getCacheKey() {
        // The key extends the base method-and-URL key with the OfferRequest hash code and the
        // default locale, so one URL is cached separately per hash code and locale; for a GET
        // (method 0) it reads like "0:<base url>:12345:en_US".
        ALog.INSTANCE.d("CacheKey = " + super.getCacheKey() + ":"
                + offerRequest.hashCode() + ":" + Locale.getDefault());

        return super.getCacheKey() + ":" + offerRequest.hashCode() +
                ":" + Locale.getDefault();
    }

    /**
     * The GUID is the OfferRequest UID, not a value read from the response.
     */
    public String getFeedGuid() {
        return offerRequest.getUID();
    }

    @Override
    protected Response<ProductFeedData> parseNetworkResponse(NetworkResponse response) {
        Response<ProductFeedData> result;
        try {
            long start = System.nanoTime();
            String productFeedString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JsonElement jsonElement = jsonParser.parse(productFeedString);
            ALog.INSTANCE.logPerformance("Parsed to JSON (" + getBaseUrl() + ")", start);

            start = System.nanoTime();
            ProductFeedData productFeedData = ProductFeedData.fromJson(jsonElement);
            ALog.INSTANCE.logPerformance("Parsed JSON to ProductFeedData", start);

            if (Aura.DEBUG) {
                ALog.INSTANCE.d("Got: " + productFeedData);
            }

            start = System.nanoTime();
            // Pruning changes productFeedData in place, so the listener receives the already
            // pruned object.
            processProductFeed(productFeedData);
            ALog.INSTANCE.logPerformance("Processed product feed", start);

            result = Response.success(productFeedData, VolleyUtils.parseIgnoreCacheHeaders(response,
                    getTtl(),
                    getSoftTtl()));
        } catch (JsonSyntaxException | IOException e) {
            result = Response.error(new ParseError(e));
        } catch (JsonIOException e) {
            result = Response.error(new NetworkError(e));
        }
        return result;
    }

    /**
     * Invalid apps leave all feeds before any filtering, so the offer filter, the delivery check
     * and the app limit only see valid apps, and each app is dropped for at most one reason.
     */
    private void processProductFeed(ProductFeedData productFeedData){
        List<FilteredAppData> filteredAppData = new ArrayList<>();

        removeInvalidApps(productFeedData, filteredAppData);
        for (AppFeedData appFeedData : productFeedData.getFeeds()) {
            applyOfferFilter(filteredAppData, appFeedData);
        }

        // Report apps that were dropped
        for (FilteredAppData droppedApp : filteredAppData) {
            // Each dropped app is reported once, with its filter reason as the hit's reason dimension.
            SparseArray<String> sparseArray = new SparseArray<>();
            sparseArray.put(AnalyticsConsts.CUSTOM_DIMENSION_HIT_REASON,
                    droppedApp.getFilterReason().getReason());
            AnalyticsReportManager.getInstance().reportEventConversion("app dropped from feed",
                    droppedApp.getAppData().getPackageName(),
                    droppedApp.getAppData().getInstallType(),
                    droppedApp.getAppData().getCatalog(),
                    droppedApp.getAppData().isPreselected(),
                    sparseArray);
        }
    }

    private void removeInvalidApps(ProductFeedData productFeedData,
                                   List<FilteredAppData> filteredAppData) {
        // Invalid apps are gathered in a separate list and removed after the inner loop, since
        // removing from getApps() while a for-each iterates it would throw
        // ConcurrentModificationException for the fail-fast java.util lists.
        for (final AppFeedData appFeedData : productFeedData.getFeeds()) {
            List<AppData> invalidAppDataList = new ArrayList<>();
            for (final AppData appData : appFeedData.getApps()) {
                if (!AppData.isAppDataValid(appData)) {
                    invalidAppDataList.add(appData);
                    // The recorded detail for an invalid app is its full toString() text.
                    filteredAppData.add(new FilteredAppData(appData,
                            FilteredAppData.FilterReason.INVALID_APP_DATA, appData.toString()));
                }
            }
            if (!invalidAppDataList.isEmpty()) {
                ALog.INSTANCE.d("Removing " + invalidAppDataList.size()
                        + " invalid apps from app feed '"
                        + appFeedData.getName()
                        + "'");
                appFeedData.getApps().removeAll(invalidAppDataList);
            }
        }
    }

    /**
     * The OffersFilter and the delivery-method check run only when the request has a filter; the
     * per-feed limit runs either way, as long as the feed still has apps.
     */
    private void applyOfferFilter(List<FilteredAppData> filteredAppData,
                                  AppFeedData feed){
        List<AppData> apps = new ArrayList<>();
        OffersFilter offersFilter = offerRequest.getOffersFilter();
        if (offersFilter != null) {
            long start = System.nanoTime();
            for (final AppData appData : feed.getApps()) {
                // An app the filter rejects is recorded with the filter's simple class name; only
                // apps the filter accepts are checked against the delivery method, so no app gets
                // both reasons.
                if (!offersFilter.accept(appData)) {
                    apps.add(appData);
                    filteredAppData.add(new FilteredAppData(appData,
                            FilteredAppData.FilterReason.FILTERED_BY_OFFER_FILTER,
                            offersFilter.getClass().getSimpleName()));
                } else if (offerRequest.getDeliveryMethodDataType() != null &&
                        !offerRequest.getDeliveryMethodDataType().asString()
                                .equals(appData.getInstallType())) {
                    // The app's install type differs from the requested delivery method's string
                    // form, so it is dropped with that requested method as its recorded detail.
                    apps.add(appData);
                    filteredAppData.add(new FilteredAppData(appData,
                            FilteredAppData.FilterReason.FILTERED_BY_DELIVERY_METHOD,
                            offerRequest.getDeliveryMethodDataType().asString()));
                }
            }
            ALog.INSTANCE.logPerformance(offersFilter.getClass().getSimpleName()
                            + " filtered " + apps.size()
                            + " apps from app feed '"
                            + feed.getName()
                            + "'",
                    start);

            // Rejected apps are removed only after the loop, for the same iteration reason as in
            // removeInvalidApps.
            feed.getApps().removeAll(apps);
        }

        if (!feed.getApps().isEmpty()) {
            limitAppsPerFeed(feed, offerRequest, filteredAppData);
        }
    }

    /**
     * The limit is the feed's maxAppsPerFeed parsed as an integer, or the request's default when
     * that value is null or not a number; a positive limit keeps the first apps in feed order, 0
     * keeps all, and a negative one is only logged.
     */
    private void limitAppsPerFeed(AppFeedData appFeedData,
                                  OfferRequest offerRequest,
                                  List<FilteredAppData> filteredAppData) {
        int maxAppsToDisplay = 0;
        try {
            // Integer.valueOf throws NumberFormatException for a null string as well, which is why
            // the catch tells a missing value (warning) from a malformed one (error).
            maxAppsToDisplay = Integer.valueOf(appFeedData.getMaxAppsPerFeed());
        } catch (NumberFormatException e) {
            if ((appFeedData.getMaxAppsPerFeed() != null)){
                ALog.INSTANCE.e("Failed to get 'maxAppsToDisplay': " + e.getMessage());
            } else {
                ALog.INSTANCE.w("'maxAppsToDisplay' not defined for app feed: "
                        + appFeedData, ALog.Scope.DEV);
            }

            if (offerRequest.getDefaultMaxAppsPerFeed() > 0){
                ALog.INSTANCE.d("Using default value for 'maxAppsToDisplay' of " +
                        offerRequest.getDefaultMaxAppsPerFeed());
            }

            // The default is taken even when it is 0 or negative, which then means no trimming or
            // an error log.
            maxAppsToDisplay = offerRequest.getDefaultMaxAppsPerFeed();
        }

        if (maxAppsToDisplay > 0) {
            if (appFeedData.getApps().size() > maxAppsToDisplay) {
                ALog.INSTANCE.d("Number of apps in feed exceeds maxAppsToDisplay: " +
                        appFeedData.getApps().size() + " > "
                        + maxAppsToDisplay + ". Removing excess apps...");
                // The tail past the limit is copied out of the subList view before removeAll,
                // because a view is invalidated once its backing list changes; with 7 apps and a
                // limit of 5, indices 5 and 6 are removed and recorded with detail "5".
                List<AppData> appDataList = new ArrayList<>(appFeedData.getApps()
                        .subList(maxAppsToDisplay,
                                appFeedData.getApps().size()));
                appFeedData.getApps().removeAll(appDataList);

                for (final AppData appData : appDataList) {
                    filteredAppData.add(new FilteredAppData(appData,
                            FilteredAppData.FilterReason.MAX_APPS_TO_DISPLAY_LIMIT_EXCEEDED,
                            "" + maxAppsToDisplay));
                }
            }
        } else if (maxAppsToDisplay < 0){
            ALog.INSTANCE.e("Got illegal value for 'maxAppsToDisplay': " + maxAppsToDisplay,
                    ALog.Scope.DEV);
        }
    }
}
