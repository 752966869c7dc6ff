package com.ironsource.aura.sdk.feature.delivery;

import com.ironsource.aura.sdk.ConfigItems;
import com.ironsource.aura.sdk.feature.delivery.model.DeliveryMethodData;
import com.ironsource.aura.sdk.feature.settings.SettingsApi;

/**
 * Delivery by downloading the APK, verifying its signature and installing it, with the user's
 * options for that delivery.
 */
public class ApkDeliveryMethod extends DeliveryMethod {

    private final boolean allowedOverMobileData;
    private final boolean allowedOverRoaming;
    private final boolean usePrimaryKey;

    private ApkDeliveryMethod(Builder builder) {
        super(DeliveryMethodData.Type.DOWNLOAD_AND_INSTALL_APK);
        allowedOverMobileData = builder.allowedOverMobileData;
        allowedOverRoaming = builder.allowedOverRoaming;
        usePrimaryKey = builder.usePrimaryKey;
    }

    public boolean isSilent() {
        return false;
    }

    public boolean isAllowedOverMobileData() {
        return allowedOverMobileData;
    }

    public boolean isAllowedOverRoaming() {
        return allowedOverRoaming;
    }

    public boolean isAddShortcut() {
        return false;
    }

    /**
     * Milliseconds from enqueueing after which an undelivered APK is given up; 0 for no limit.
     */
    public long getExecutionTtl() {
        return 0;
    }

    public String getInstallingMessage() {
        return null;
    }

    public String getInstallSuccessMessage() {
        return null;
    }

    /**
     * Whether the APK is verified with the primary key and signature (else the backup pair).
     */
    public boolean isUsePrimaryKey() {
        return usePrimaryKey;
    }

    public static class Builder {

        private boolean allowedOverMobileData = true;
        private boolean allowedOverRoaming;
        private final boolean usePrimaryKey;

        /**
         * The primary key is used as the settings' verifyApkWithPrimaryKey says.
         */
        public Builder(SettingsApi settings) {
            usePrimaryKey = settings.get(ConfigItems.VERIFY_APK_WITH_PRIMARY_KEY);
        }

        public Builder setAllowedOverMobileData(boolean allowedOverMobileData) {
            this.allowedOverMobileData = allowedOverMobileData;
            return this;
        }

        public Builder setAllowedOverRoaming(boolean allowedOverRoaming) {
            this.allowedOverRoaming = allowedOverRoaming;
            return this;
        }

        public ApkDeliveryMethod build() {
            return new ApkDeliveryMethod(this);
        }
    }
}
