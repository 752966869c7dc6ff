/*
 * Callback told whether an APK signature check succeeded or failed.
 */
package com.ironsource.aura.sdk.feature.delivery.apk.security;

public interface OnVerifyApkSignatureListener {
    void onVerificationSuccessful();
    void onVerificationFailed(Exception e);
}
