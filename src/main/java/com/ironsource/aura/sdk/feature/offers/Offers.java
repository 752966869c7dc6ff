/*
 * Loads offers over Volley in two forms. The asynchronous methods wait for the client descriptor
 * to be built, serialize it and pass it with the request to AuraServerAPI, then report the parsed
 * result or the error to an OnLoadOfferListener. The Sync methods first check the thread and that
 * the descriptor is ready, then block on a RequestFuture. Product feed results have empty feeds
 * removed, and both feed kinds go through the request's optional validator before reaching the
 * caller. cancelRequest cancels queued requests whose feed GUID matches.
 */
package com.ironsource.aura.sdk.feature.offers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ironsource.aura.sdk.feature.cd.ClientDescriptor;
import com.ironsource.aura.sdk.feature.cd.OnCreateDescriptorListener;
import com.ironsource.aura.sdk.feature.offers.model.AppData;
import com.ironsource.aura.sdk.feature.offers.model.AppFeedData;
import com.ironsource.aura.sdk.feature.offers.model.OfferData;
import com.ironsource.aura.sdk.feature.offers.model.ProductFeedData;
import com.ironsource.aura.sdk.log.ALog;
import com.ironsource.aura.sdk.network.AuraServerAPI;
import com.ironsource.aura.sdk.network.volley.VolleyRequestManager;
import com.ironsource.aura.sdk.network.volley.VolleyResponseListener;
import com.ironsource.aura.sdk.network.volley.VolleyUtils;
import com.ironsource.aura.sdk.network.volley.requests.LoadAndProcessOfferRequest;
import com.ironsource.aura.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An implementation of {@link OffersApi} returns app data and app feed data to the requesting
 * application. Also enable cancellation of ongoing requests by the GUID
 */
public class Offers implements OffersApi {

  private Context context;
  private String appKey;
  private String userId;
  /**
   * The descriptor is built or checked before each request and serialized into the descriptor
   * string sent with it.
   */
  private ClientDescriptor clientDescriptor;

  public Offers(Context context, String appKey, String userId, ClientDescriptor clientDescriptor) {
    this.context = context;
    this.appKey = appKey;
    this.userId = userId;
    this.clientDescriptor = clientDescriptor;
  }

  @Override
  public void getApp(final OfferRequest request, final OnLoadOfferListener<AppData> listener) {
    // Passes a null JSON, so the overload sends the plain descriptor.
    getApp(request, listener, null);
  }

  @Override
  public void getApp(final OfferRequest request, final OnLoadOfferListener<AppData> listener,
      final JSONObject encryptedPackageIdsJson) {

    // The request is sent only from this callback, once build reports the descriptor ready.
    clientDescriptor.build(new OnCreateDescriptorListener() {
      @Override
      public void onClientDescriptorReady() {
        // With extra JSON, the descriptor is serialized together with it through toJsonStringWith;
        // otherwise only the descriptor itself is sent.
        String descriptor = encryptedPackageIdsJson != null ?
            clientDescriptor.toJsonStringWith(encryptedPackageIdsJson) :
            clientDescriptor.toJsonString();

        VolleyResponseListener appDataListener = new VolleyResponseListener() {

          @Override
          public void onResponse(Object response) {
            // The listener is untyped, so the response is cast to the AppData that the getApp
            // request is expected to yield.
            handleAppData((AppData) response);
          }

          public void handleAppData(AppData appData) {
            ALog.INSTANCE.d("Got app data from server: " + appData);
            listener.onOfferLoaded(appData);
          }

          @Override
          public void onErrorResponse(VolleyError error) {
            // The base handling runs first; the log line after it prints the inherited
            // errorMessage field.
            super.onErrorResponse(error);
            ALog.INSTANCE.e("Failed to load app data from server: " + errorMessage, ALog.Scope.DEV);
            listener.onOfferLoadFailed(error);
          }
        };

        // The same object is passed as both the success listener and the error listener, so its
        // two callbacks cover both outcomes.
        AuraServerAPI
            .getApp(context, appKey, userId, descriptor, request, appDataListener, appDataListener);
      }
    });
  }

  @Override
  public void getAppFeed(final OfferRequest request, final OnLoadOfferListener<AppFeedData> listener) {
    clientDescriptor.build(new OnCreateDescriptorListener() {
      @Override
      public void onClientDescriptorReady() {

        VolleyResponseListener productFeedListener = new VolleyResponseListener() {

          @Override
          public void onResponse(Object response) {
            handleProductFeed((ProductFeedData) response);
          }

          public void handleProductFeed(ProductFeedData productFeed) {
            // Only the first feed of the response is handed on; any other feeds are dropped.
            AppFeedData data = productFeed.getFeeds().get(0);
            ALog.INSTANCE.d("Got app feed data with " + data.getApps().size() + " apps from server");
            // A validation failure goes to onOfferLoadFailed. The return keeps onOfferLoaded from
            // also being called, so the listener gets a single callback.
            try {
              validateOffer(data, request.getOfferValidator());
            } catch (InvalidOfferException invalidOfferException) {
              listener.onOfferLoadFailed(invalidOfferException);
              return;
            }
            listener.onOfferLoaded(data);
          }

          @Override public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            ALog.INSTANCE.e("Failed to load product feed from server: " + errorMessage, ALog.Scope.DEV);
            listener.onOfferLoadFailed(error);
          }
        };

        AuraServerAPI.getFeed(context, appKey, userId, clientDescriptor.toJsonString(), request,
            productFeedListener, productFeedListener);
      }
    });
  }

  @Override
  public void getProductFeed(final OfferRequest request,
      final OnLoadOfferListener<ProductFeedData> listener) {
    clientDescriptor.build(new OnCreateDescriptorListener() {
      @Override
      public void onClientDescriptorReady() {

        VolleyResponseListener productFeedListener = new VolleyResponseListener() {

          @Override
          public void onResponse(Object response) {
            handleProductFeed((ProductFeedData) response);
          }

          public void handleProductFeed(ProductFeedData productFeed) {
            ALog.INSTANCE.d("Successfully loaded product feed: " + productFeed);
            // Unlike getAppFeed, this method allows a null listener; the response is then only
            // logged.
            if (listener != null) {
              // Empty feeds are stripped before validation, so both the validator and the listener
              // see only feeds with at least one app.
              removeEmptyFeeds(productFeed);
              try {
                validateOffer(productFeed, request.getOfferValidator());
              } catch (InvalidOfferException invalidOfferException) {
                listener.onOfferLoadFailed(invalidOfferException);
                return;
              }
              listener.onOfferLoaded(productFeed);
            }
          }

          @Override
          public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            ALog.INSTANCE.e("Failed to load product feed: " + errorMessage);
            if (listener != null) {
              listener.onOfferLoadFailed(error);
            }
          }
        };

        AuraServerAPI.getFeed(context, appKey, userId, clientDescriptor.toJsonString(), request,
            productFeedListener, productFeedListener);
      }
    });
  }

  @Override public AppData getAppSync(OfferRequest request) throws OfferLoadFailedException {
    return getAppSync(request, null);
  }

  @Override public AppData getAppSync(OfferRequest request, JSONObject encryptedPackageIdsJson)
      throws OfferLoadFailedException {
    // This check comes before the descriptor or the network is touched.
    Utils.verifyWorkerThread();

    Request<AppData> volleyRequest = null;
    try {
      clientDescriptor.verifyReady();

      String descriptor = encryptedPackageIdsJson != null ?
          clientDescriptor.toJsonStringWith(encryptedPackageIdsJson) :
          clientDescriptor.toJsonString();

      // The future serves as both listeners of the request, and requestAndWait blocks on it.
      // Failures that reach this method as VolleyError are caught below and wrapped with the
      // request URL.
      RequestFuture<AppData> future = RequestFuture.newFuture();
      volleyRequest = AuraServerAPI.getApp(context, appKey, userId, descriptor, request, future, future);
      AppData appData = VolleyUtils.requestAndWait(future, volleyRequest);
      ALog.INSTANCE.d("Got app data from server: " + appData);
      return appData;
    } catch (VolleyError error) {
      String errorMessage = "Failed to load app data from server: " + VolleyResponseListener.responseParser(error);
      ALog.INSTANCE.e(errorMessage, ALog.Scope.DEV);

      throw new OfferLoadFailedException(errorMessage, volleyRequest.getUrl(), error);
    }
  }

  @Override
  public AppFeedData getAppFeedSync(OfferRequest request) throws OfferLoadFailedException, InvalidOfferException {
    Utils.verifyWorkerThread();

    Request<ProductFeedData> volleyRequest = null;
    try {
      clientDescriptor.verifyReady();

      RequestFuture<ProductFeedData> future = RequestFuture.newFuture();

      volleyRequest =
          AuraServerAPI.getFeed(context, appKey, userId, clientDescriptor.toJsonString(), request, future, future);
      ProductFeedData productFeedData = VolleyUtils.requestAndWait(future, volleyRequest);
      // As in getAppFeed, only the first feed is returned. Empty feeds are not removed first, so
      // an empty first feed is still returned.
      AppFeedData appFeedData = productFeedData.getFeeds().get(0);
      ALog.INSTANCE.d("Got app feed data with " + appFeedData.getApps().size() + " apps from server");
      // InvalidOfferException is not caught here and reaches the caller unchanged; only
      // VolleyError is wrapped.
      validateOffer(appFeedData, request.getOfferValidator());
      return appFeedData;
    } catch (VolleyError error) {
      String errorMessage = "Failed to load app data from server: " + VolleyResponseListener.responseParser(error);
      ALog.INSTANCE.e(errorMessage, ALog.Scope.DEV);

      throw new OfferLoadFailedException(errorMessage, volleyRequest.getUrl(), error);
    }
  }

  @Override public ProductFeedData getProductFeedSync(OfferRequest request) throws OfferLoadFailedException,
      InvalidOfferException {
    Utils.verifyWorkerThread();
    Request<ProductFeedData> volleyRequest = null;

    try {
      clientDescriptor.verifyReady();

      RequestFuture<ProductFeedData> future = RequestFuture.newFuture();
      volleyRequest =
          AuraServerAPI.getFeed(context, appKey, userId, clientDescriptor.toJsonString(), request, future, future);
      ProductFeedData productFeedData = VolleyUtils.requestAndWait(future, volleyRequest);
      // Empty feeds are removed before validation, matching the asynchronous getProductFeed.
      removeEmptyFeeds(productFeedData);
      validateOffer(productFeedData, request.getOfferValidator());
      return productFeedData;
    } catch (VolleyError error) {
      String errorMessage = "Failed to load product feed: " + VolleyResponseListener.responseParser(error);
      ALog.INSTANCE.e(errorMessage, ALog.Scope.DEV);

      throw new OfferLoadFailedException(errorMessage, volleyRequest.getUrl(), error);
    }
  }

  @Override
  public void cancelRequest(final String guid) {
    // Matches only LoadAndProcessOfferRequest instances whose feed GUID equals the argument; every
    // other request in the queue is left alone.
    RequestQueue.RequestFilter filter = new RequestQueue.RequestFilter() {
      @Override
      public boolean apply(Request<?> request) {
        if (request instanceof LoadAndProcessOfferRequest) {
          LoadAndProcessOfferRequest feedRequest = (LoadAndProcessOfferRequest) request;
          return guid.equals(feedRequest.getFeedGuid());
        }
        return false;
      }
    };

    VolleyRequestManager.INSTANCE.cancelRequests(context, filter);
  }

  private void removeEmptyFeeds(ProductFeedData productFeedData) {
    // Feeds are collected first and removed in a second loop. Removing from a standard list while
    // a for-each loop walks it would throw ConcurrentModificationException.
    List<AppFeedData> feedsToRemove = new ArrayList<>();
    for (AppFeedData feed : productFeedData.getFeeds()) {
      if (feed.getApps().isEmpty()) feedsToRemove.add(feed);
    }

    for (AppFeedData feed : feedsToRemove) {
      ALog.INSTANCE.d("Removing empty app feed " + feed);
      productFeedData.getFeeds().remove(feed);
    }
  }

  /**
   * A null validator means no check, and the data passes. Otherwise the validator's
   * InvalidOfferException is logged and rethrown to the caller.
   */
  private void validateOffer(OfferData offerData, OfferValidator offerValidator) throws InvalidOfferException {
    if (offerValidator == null) {
      return;
    }

    try {
      ALog.INSTANCE.d("Validating offer...");
      offerValidator.validate(offerData);
      ALog.INSTANCE.d("Offer is valid");
    } catch (InvalidOfferException e) {
      ALog.INSTANCE.e(e.toString());
      throw e;
    }
  }
}
