package com.ironsource.aura.sdk.feature.delivery;

import com.ironsource.aura.sdk.feature.delivery.model.DeliveryMethodData;

import java.io.Serializable;

/**
 * A way to deliver an offer, matched against the delivery methods its token carries.
 */
public abstract class DeliveryMethod implements Serializable {

    private final DeliveryMethodData.Type type;

    protected DeliveryMethod(DeliveryMethodData.Type type) {
        this.type = type;
    }

    public DeliveryMethodData.Type getType() {
        return type;
    }
}
