/*
 * Callbacks for OfferUrlResolver: one for success, one for final failure, and one for each failed
 * attempt that will be retried.
 */
package com.ironsource.aura.sdk.feature.delivery;

public interface OnResolveUrlListener {

    void onResolved(String originalUrl, String resolvedUrl, String status);

    void onFailed(String originalUrl, String currentUrl, String failureReason, String status);

    void onResolveAttemptFailed(String originalUrl, String currentUrl, String failureReason, String status);
}
