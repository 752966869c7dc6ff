/*
 * Snapshot of device, app and user data taken when the object is constructed. The constructor
 * reads the data-collection policy, the preferences, the notification setting and the device
 * helpers, and stores the results in Gson-named fields. The policy gates two of these fields:
 * installed packages are collected only when allowed, otherwise an empty set is kept, and the
 * advertising id stays null unless allowed. equals and hashCode cover the inherited payload fields
 * as well as this class's own.
 */
package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * User update params object.
 */
public class UserProfile extends CommonPayload {

    /**
     * The constructor never leaves this null: it holds either the filtered package set or an empty
     * set, and hashCode calls hashCode on it directly.
     */
    @SerializedName("installed_apps")
    private Set<String> installedApps;
    /**
     * Stays null when the policy forbids reading the advertising id.
     */
    @SerializedName("advertise_id")
    private String advertiseId;
    @SerializedName("device_os")
    private String deviceOs;
    @SerializedName("device_os_version")
    private String deviceOsVersion;
    @SerializedName("manufacturer")
    private String manufacturer;
    @SerializedName("model")
    private String model;
    @SerializedName("gmt_offset")
    private int gmtOffset;
    @SerializedName("screen_width")
    private int screenWidth;
    @SerializedName("screen_height")
    private int screenHeight;
    @SerializedName("device_language")
    private String deviceLanguage;
    @SerializedName("app_version_type")
    private String appVersionType;
    @SerializedName("mcc")
    private String mcc;
    @SerializedName("mnc")
    private String mnc;
    /**
     * Stored in seconds, not milliseconds; the constructor converts the first-install time.
     */
    @SerializedName("app_installation_time")
    private long appInstallationTime;
    @SerializedName("token")
    private String token;
    /**
     * 1 when the app's notifications are enabled at construction time, else 0.
     */
    @SerializedName("push_allowed")
    private int pushAllowed;
    @SerializedName("operator")
    private String operator;
    /**
     * 1 when the preferences report isLate, else 0.
     */
    @SerializedName("gaid_opt_out")
    private int gaidOptOut;
    @SerializedName("app_package_version")
    private String appPackageVersion;
    @SerializedName("sdk_version")
    private String sdkVersion;
    /**
     * 1 or 0, following whether the policy allowed installed-app collection.
     */
    @SerializedName("collect_installed_apps")
    private int collectInstalledApps;


    public UserProfile(Context context) {
        super(context);

        boolean isInstalledAppsAllowed = AuraEngage.getInstance().getEffectiveDataCollectionPolicy(context).isInstalledAppsAllowed();
        // When collection is disallowed the field still gets an empty set rather than null, and
        // the refusal is logged under the collect_installed_apps key.
        if (isInstalledAppsAllowed) {
            installedApps = Utils.getInstalledAppPackages(context);
        } else {
            installedApps = new HashSet<>();
            DataCollectionPolicy.logPolicyState("collect_installed_apps", false);
        }

        this.deviceOs = "android";
        this.deviceOsVersion = DeviceUtils.getOsVersion();

        boolean isGaidAllowed = AuraEngage.getInstance().getEffectiveDataCollectionPolicy(context).isGaidAllowed();
        // Without permission, advertiseId keeps its null default, while gaidOptOut below is set in
        // both cases.
        if (isGaidAllowed) {
            this.advertiseId = EngagePreferences.getInstance(context).getAdvertisingId();
        }

        this.gaidOptOut = EngagePreferences.getInstance(context).isLate() ? 1 : 0;
        // The value is captured once, so a later change to the notification setting is not
        // reflected in this object.
        this.pushAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;
        this.manufacturer = DeviceUtils.getManufacturer();
        this.model = DeviceUtils.getModel();
        this.screenWidth = DeviceUtils.getScreenWidth(context);
        this.screenHeight = DeviceUtils.getScreenHeight(context);
        this.deviceLanguage = DeviceUtils.getLanguage();
        this.operator = DeviceUtils.getNetworkOperatorName(context);
        this.mcc = DeviceUtils.getMobileCountryCode(context);
        this.mnc = DeviceUtils.getMobileNetworkCode(context);
        this.appPackageVersion = DeviceUtils.getAppVersionName(context);
        this.sdkVersion = "0.9.9";
        // Example: a first-install time of 1,600,000,000,999 ms becomes 1,600,000,000 s, because
        // toSeconds truncates the remainder.
        this.appInstallationTime = TimeUnit.MILLISECONDS.toSeconds(DeviceUtils.getFirstInstallTime(context));
        this.token = EngagePreferences.getInstance(context).getGcmToken();
        // This constructor always sets an empty string, yet equals still compares it.
        this.appVersionType = "";
        this.gmtOffset = TypeUtils.getTimeZoneOffsetHours();
        this.deviceOs = "android";

        // Reads the policy again instead of reusing isInstalledAppsAllowed from above.
        this.collectInstalledApps = AuraEngage.getInstance().getEffectiveDataCollectionPolicy(context).isInstalledAppsAllowed() ? 1 : 0;
    }

    @Override
    public boolean equals(Object o) {
        // Any argument that is not a UserProfile, including null, fails the instanceof test and
        // yields false.
        boolean result = false;
        if (o instanceof UserProfile) {
            UserProfile profile = (UserProfile) o;
            // Utils.equal treats two nulls as equal, and the primitive fields are boxed, so
            // Integer and Long equals compare them by value; for example, gmtOffset 2 against 2 is
            // true. The && chain stops at the first field that differs.
            result = Utils.equal(this.apiKey, profile.apiKey)
                    && Utils.equal(this.lastUserUpdate, profile.lastUserUpdate)
                    && Utils.equal(this.appPackageName, profile.appPackageName)
                    && Utils.equal(this.appPackageId, profile.appPackageId)
                    && Utils.equal(this.deviceId, profile.deviceId)
                    && Utils.equal(this.customerDeviceId, profile.customerDeviceId)
                    && Utils.equal(this.customerUserId, profile.customerUserId)
                    && Utils.equal(this.advertiseId, profile.advertiseId)
                    && Utils.equal(this.deviceOsVersion, profile.deviceOsVersion)
                    && Utils.equal(this.manufacturer, profile.manufacturer)
                    && Utils.equal(this.model, profile.model)
                    && Utils.equal(this.gmtOffset, profile.gmtOffset)
                    && Utils.equal(this.screenWidth, profile.screenWidth)
                    && Utils.equal(this.screenHeight, profile.screenHeight)
                    && Utils.equal(this.deviceLanguage, profile.deviceLanguage)
                    && Utils.equal(this.appPackageVersion, profile.appPackageVersion)
                    && Utils.equal(this.sdkVersion, profile.sdkVersion)
                    && Utils.equal(this.appVersionType, profile.appVersionType)
                    && Utils.equal(this.mcc, profile.mcc)
                    && Utils.equal(this.mnc, profile.mnc)
                    && Utils.equal(this.appInstallationTime, profile.appInstallationTime)
                    && Utils.equal(this.token, profile.token)
                    && Utils.equal(this.pushAllowed, profile.pushAllowed)
                    && Utils.equal(this.operator, profile.operator)
                    && Utils.equal(this.gaidOptOut, profile.gaidOptOut)
                    && Utils.equal(this.appPackageVersion, profile.appPackageVersion)
                    && Utils.equal(this.collectInstalledApps, profile.collectInstalledApps)
                    && Utils.equal(this.installedApps, profile.installedApps);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes each value into an array and combines them with the 31-based scheme
        // of Arrays.hashCode, so argument order affects the result. installedApps contributes its
        // set hash, the sum of its element hashes, which does not depend on iteration order.
        return Objects.hash(
                apiKey,
                lastUserUpdate,
                appPackageName,
                appPackageId,
                deviceId,
                customerDeviceId,
                customerUserId,
                advertiseId,
                deviceOsVersion,
                manufacturer,
                model,
                gmtOffset,
                screenWidth,
                screenHeight,
                deviceLanguage,
                appPackageVersion,
                sdkVersion,
                appVersionType,
                mcc,
                mnc,
                appInstallationTime,
                token,
                pushAllowed,
                operator,
                gaidOptOut,
                appPackageVersion,
                deviceOs,
                collectInstalledApps,
                installedApps.hashCode()
        );
    }
}
