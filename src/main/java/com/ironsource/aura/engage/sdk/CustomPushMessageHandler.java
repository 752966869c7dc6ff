/*
 * Host-app callbacks on PushMessageData: a render hook that returns a boolean, and a validation
 * hook that may throw.
 */
package com.ironsource.aura.engage.sdk;

public interface CustomPushMessageHandler {
    boolean onRenderPushMessage(PushMessageData pushMessageData);
    void onValidate(PushMessageData pushMessageData) throws PushMessageValidationException;
}
