package com.ironsource.aura.sdk.feature.delivery;

/**
 * A delivery table row's status, stored by its id.
 */
public interface DeliveryStatus {

    int getId();
}
