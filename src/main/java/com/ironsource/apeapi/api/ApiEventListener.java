/*
 * Callback set for reporting API events, each of which carries a text message.
 */
package com.ironsource.apeapi.api;

/**
 * Listener interface for API events.
 */
public interface ApiEventListener
{
    void onError(String msg);

    void onSuccess(String msg);

    void onComplete(String msg);

    void onProgress(String msg);

    void onCancel(String msg);
}
