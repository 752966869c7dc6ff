/*
 * Receives the result of Settings.load: success, or the exception that caused the failure.
 */
package com.ironsource.aura.sdk.feature.settings;

public interface OnLoadSettingsListener {

	void onSettingsLoaded();

	void onSettingsLoadFailed(Exception reason);
}
