package com.ironsource.aura.sdk.feature.cd;

/**
 * Called once the client descriptor is ready (after the advertising id lookup).
 */
public interface OnCreateDescriptorListener {

    void onClientDescriptorReady();
}
