package com.ironsource.aura.sdk.feature.delivery;

/**
 * Delivers offers by their token (AppData.getToken()) and reports their impressions.
 */
public interface DeliveryApi {

    /**
     * Delivers the offer by the first of the methods that its token supports.
     *
     * @throws DeliveryException when the token is invalid or supports none of the methods
     */
    void deliver(String token, DeliveryMethod... deliveryMethods) throws DeliveryException;

    /**
     * As {@link #deliver(String, DeliveryMethod...)}; with validateOnly only checks that it could.
     */
    void deliver(String token, boolean validateOnly, DeliveryMethod... deliveryMethods) throws DeliveryException;

    /**
     * Reports that the offer was shown: calls its impression url and sends the impression event.
     */
    void reportAppImpression(String token);
}
