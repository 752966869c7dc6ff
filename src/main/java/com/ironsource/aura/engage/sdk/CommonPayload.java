package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

/**
 * Fields every request body to the Engage server starts with: who sends (api key, app package id,
 * device ids) and which app. Serialized by Gson; subclasses add their own fields.
 */
class CommonPayload {

    @SerializedName("api_key")
    protected String apiKey;
    @SerializedName("app_package_id")
    protected long appPackageId;
    @SerializedName("device_id")
    protected String deviceId;
    @SerializedName("last_user_update")
    protected long lastUserUpdate;
    @SerializedName("app_package_name")
    protected String appPackageName;
    @SerializedName("customer_device_id")
    protected String customerDeviceId;
    @SerializedName("customer_user_id")
    protected String customerUserId;

    /**
     * Read from the stored preferences; an engage id not yet stored gives app package id 0.
     * lastUserUpdate is the app's last update time in seconds.
     */
    CommonPayload(Context context) {
        EngagePreferences preferences = EngagePreferences.getInstance(context);
        apiKey = preferences.getApiKey();
        String packageId = preferences.getAppPackageId();
        appPackageId = TextUtils.isEmpty(packageId) ? 0 : Long.parseLong(packageId);
        deviceId = preferences.getDeviceId();
        lastUserUpdate = TimeUnit.MILLISECONDS.toSeconds(DeviceUtils.getLastUpdateTime(context));
        appPackageName = DeviceUtils.getPackageName(context);
        customerDeviceId = preferences.getCustomerDeviceId();
        customerUserId = preferences.getCustomerUserId();
    }
}
