package com.ironsource.aura.sdk.feature.delivery;

import com.ironsource.aura.sdk.feature.delivery.model.DeliveryMethodData;

/**
 * Delivery through Google Play: the offer's click url is resolved and the store opened on the app.
 */
public class GooglePlayDeliveryMethod extends DeliveryMethod {

    public GooglePlayDeliveryMethod() {
        super(DeliveryMethodData.Type.INSTALL_VIA_GOOGLE_PLAY);
    }
}
