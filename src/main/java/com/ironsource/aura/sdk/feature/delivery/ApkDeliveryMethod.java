package com.ironsource.aura.sdk.feature.delivery;

import com.ironsource.aura.sdk.ConfigItems;
import com.ironsource.aura.sdk.feature.delivery.model.DeliveryMethodData;

/**
 * Delivery by downloading the APK, verifying its signature and installing it, with the user's
 * options for that delivery.
 */
public class ApkDeliveryMethod extends DeliveryMethod {

    private final boolean silent;
    private final boolean allowedOverMobileData;
    private final boolean allowedOverRoaming;
    private final boolean addShortcut;
    private final long executionTtl;
    private final String installingMessage;
    private final String installSuccessMessage;
    private final boolean usePrimaryKey;

    private ApkDeliveryMethod(Builder builder) {
        super(DeliveryMethodData.Type.DOWNLOAD_AND_INSTALL_APK);
        silent = builder.silent;
        allowedOverMobileData = builder.allowedOverMobileData;
        allowedOverRoaming = builder.allowedOverRoaming;
        addShortcut = builder.addShortcut;
        executionTtl = builder.executionTtl;
        installingMessage = builder.installingMessage;
        installSuccessMessage = builder.installSuccessMessage;
        usePrimaryKey = builder.usePrimaryKey;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isAllowedOverMobileData() {
        return allowedOverMobileData;
    }

    public boolean isAllowedOverRoaming() {
        return allowedOverRoaming;
    }

    public boolean isAddShortcut() {
        return addShortcut;
    }

    /**
     * Milliseconds from enqueueing after which an undelivered APK is given up; 0 for no limit.
     */
    public long getExecutionTtl() {
        return executionTtl;
    }

    public String getInstallingMessage() {
        return installingMessage;
    }

    public String getInstallSuccessMessage() {
        return installSuccessMessage;
    }

    /**
     * Whether the APK is verified with the primary key and signature (else the backup pair).
     */
    public boolean isUsePrimaryKey() {
        return usePrimaryKey;
    }

    public static class Builder {

        private boolean silent;
        private boolean allowedOverMobileData = true;
        private boolean allowedOverRoaming;
        private boolean addShortcut;
        private long executionTtl;
        private String installingMessage;
        private String installSuccessMessage;
        private boolean usePrimaryKey = ConfigItems.VERIFY_APK_WITH_PRIMARY_KEY.getDefaultValue();

        public Builder setSilent(boolean silent) {
            this.silent = silent;
            return this;
        }

        public Builder setAllowedOverMobileData(boolean allowedOverMobileData) {
            this.allowedOverMobileData = allowedOverMobileData;
            return this;
        }

        public Builder setAllowedOverRoaming(boolean allowedOverRoaming) {
            this.allowedOverRoaming = allowedOverRoaming;
            return this;
        }

        public Builder setAddShortcut(boolean addShortcut) {
            this.addShortcut = addShortcut;
            return this;
        }

        public Builder setExecutionTtl(long executionTtl) {
            this.executionTtl = executionTtl;
            return this;
        }

        public Builder setInstallingMessage(String installingMessage) {
            this.installingMessage = installingMessage;
            return this;
        }

        public Builder setInstallSuccessMessage(String installSuccessMessage) {
            this.installSuccessMessage = installSuccessMessage;
            return this;
        }

        public Builder setUsePrimaryKey(boolean usePrimaryKey) {
            this.usePrimaryKey = usePrimaryKey;
            return this;
        }

        public ApkDeliveryMethod build() {
            return new ApkDeliveryMethod(this);
        }
    }
}
