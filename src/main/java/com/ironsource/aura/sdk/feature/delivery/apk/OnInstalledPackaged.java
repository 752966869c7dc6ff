/*
 * Callback receiving a package name and the return code of its installation.
 */
package com.ironsource.aura.sdk.feature.delivery.apk;

public interface OnInstalledPackaged {
    void packageInstalled(String packageName, int returnCode);
}
