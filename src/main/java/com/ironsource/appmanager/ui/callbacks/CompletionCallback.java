/*
 * Single-method callback interface whose no-argument onComplete signals completion.
 */
package com.ironsource.appmanager.ui.callbacks;

public interface CompletionCallback {
    void onComplete();
}
