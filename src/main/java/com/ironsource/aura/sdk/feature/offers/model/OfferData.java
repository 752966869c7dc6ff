package com.ironsource.aura.sdk.feature.offers.model;

import java.io.Serializable;

/**
 * An offer as loaded from the server: an app, an app feed or a product feed.
 */
public interface OfferData extends Serializable {
}
