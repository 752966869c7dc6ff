/*
 * Callback interface with one method that receives an Exception.
 */
package com.ironsource.aura.engage.sdk;

public interface SdkExceptionListener {
    void onException(final Exception e);
}
