package com.ironsource.aura.sdk.feature.offers.model;

/**
 * The possible {@link AppData} fields
 */
public enum OfferField {
    /**
     * There is one constant per JSON-mapped AppData field, except token and package_name.
     */
    RATING, DESCRIPTION, NAME, ASSETS, CATEGORY, PUBLISHER, PUBLISHER_URL, VERSION, INSTALL_COUNT,
    PRESELECT, SUMMARY
}
