package com.ironsource.aura.sdk.feature.offers;

import com.ironsource.aura.sdk.feature.offers.model.OfferData;

/**
 * Validation of a loaded offer, set through {@link OfferRequest.Builder#setOfferValidator}.
 */
public interface OfferValidator {

    /**
     * @throws InvalidOfferException when the offer must not be used
     */
    void validate(OfferData offerData) throws InvalidOfferException;
}
