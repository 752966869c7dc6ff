package com.ironsource.aura.sdk.feature.offers;

import com.ironsource.aura.sdk.feature.offers.model.AppData;

/**
 * Offers filter interface
 *
 * @see com.ironsource.aura.sdk.feature.offers.InstalledAppsFilter
 */
public interface OffersFilter {

  /**
   * Method to implement for apps filtering
   *
   * @param appData {@linkplain AppData} objects to filter
   * @return True to include the app otherwise False
   */
  boolean accept(AppData appData);
}
