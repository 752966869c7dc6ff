package com.ironsource.aura.sdk.feature.offers;

import com.ironsource.aura.sdk.feature.offers.model.OfferData;

/**
 * A listener for receiving either success or failure while getting an Offer from Aura Server
 *
 * @param <T> type of Offer data (app or feed)
 */
public interface OnLoadOfferListener<T extends OfferData> {

  /**
   * Callback to be invoked when offer was loaded successfully
   *
   * @param offer The received offer
   */
  void onOfferLoaded(T offer);

  /**
   * Callback to be invoked when loading failed
   *
   * @param error The error
   */
  void onOfferLoadFailed(Exception error);
}
