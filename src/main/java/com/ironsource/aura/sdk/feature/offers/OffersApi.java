package com.ironsource.aura.sdk.feature.offers;

import com.ironsource.aura.sdk.feature.offers.model.AppData;
import com.ironsource.aura.sdk.feature.offers.model.AppFeedData;
import com.ironsource.aura.sdk.feature.offers.model.ProductFeedData;

import org.json.JSONObject;

/**
 * The main Aura SDK interface contains request app data and app feed data methods also
 * enables cancellation of ongoing requests by the GUID
 */
public interface OffersApi {

  /**
   * Makes a request to the server and receives an app data
   *
   * @param offerRequest Request parameters
   * @param appDataListener {@link OnLoadOfferListener} to receive data or error
   */
  void getApp(OfferRequest offerRequest, OnLoadOfferListener<AppData> appDataListener);

  /**
   * Makes a request to the server with additional client descriptor data and receives an app data
   *
   * @param offerRequest Request parameters
   * @param appDataListener {@link OnLoadOfferListener} to receive data or error
   * @param encryptedPackageIdsJson JSON sent along with the client descriptor
   */
  void getApp(OfferRequest offerRequest, OnLoadOfferListener<AppData> appDataListener,
      JSONObject encryptedPackageIdsJson);

  /**
   * Makes a request to the server and receives an app data. This is a synchronous call and
   * should not run on the UI thread
   *
   * @param offerRequest Request parameters
   *
   * @return received {@code AppData}
   * @throws OfferLoadFailedException if data receiving failed
   */
  AppData getAppSync(OfferRequest offerRequest) throws OfferLoadFailedException;

  /**
   * Makes a request to the server with additional client descriptor data and receives an app data.
   * This is a synchronous call and should not run on the UI thread.
   *
   * @param offerRequest Request parameters
   * @param encryptedPackageIdsJson JSON sent along with the client descriptor
   *
   * @return received {@code AppData}
   * @throws OfferLoadFailedException if data receiving failed
   */
  AppData getAppSync(OfferRequest offerRequest, JSONObject encryptedPackageIdsJson) throws OfferLoadFailedException;

  /**
   * Makes a request to the server and receives an app feed data
   *
   * @param feedRequest Request parameters
   * @param productFeedDataListener {@link OnLoadOfferListener} to receive data or error
   *
   */
  void getAppFeed(OfferRequest feedRequest, OnLoadOfferListener<AppFeedData> productFeedDataListener);

  /**
   * Makes a request to the server and receives an app feed data. This is a synchronous call and
   * should not run on the UI thread
   *
   * @param feedRequest Request parameters
   * @return received {@code AppFeedData}
   * @throws OfferLoadFailedException if data receiving failed
   * @throws InvalidOfferException if the offer fails validation
   */
  AppFeedData getAppFeedSync(OfferRequest feedRequest) throws OfferLoadFailedException, InvalidOfferException;

  /**
   * Makes a request to the server and receives a product feed data
   *
   * @param feedRequest Request parameters
   * @param productFeedDataListener {@link OnLoadOfferListener} to receive data or error
   *
   */
  void getProductFeed(OfferRequest feedRequest,
      OnLoadOfferListener<ProductFeedData> productFeedDataListener);

  /**
   * Makes a request to the server and receives a product feed data. This is a synchronous call and
   * should not run on the UI thread
   *
   * @param feedRequest Request parameters
   *
   * @return received {@code ProductFeedData}
   * @throws OfferLoadFailedException if data receiving failed
   * @throws InvalidOfferException if the offer fails validation
   */
  ProductFeedData getProductFeedSync(OfferRequest feedRequest) throws OfferLoadFailedException, InvalidOfferException;

  /**
   * Cancels request with the corresponding GUID.
   *
   * @param guid of request
   */
  void cancelRequest(String guid);
}
