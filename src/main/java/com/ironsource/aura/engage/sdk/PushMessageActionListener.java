package com.ironsource.aura.engage.sdk;

/**
 * Listener notified once a push message action is done or has failed.
 */
public interface PushMessageActionListener {

    /**
     * The action completed successfully.
     */
    void onSuccess();

    /**
     * The action failed.
     *
     * @param exception Detailed exception
     */
    void onFail(PushMessageActionException exception);
}
