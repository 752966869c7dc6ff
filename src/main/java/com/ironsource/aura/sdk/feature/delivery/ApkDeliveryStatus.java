package com.ironsource.aura.sdk.feature.delivery;

/**
 * Status of an APK delivery (ApkDelivery table): queued, downloading, verifying, installing, then
 * installed, launched or uninstalled; FAILED once its retries or execution TTL are used up.
 */
public enum ApkDeliveryStatus implements DeliveryStatus {
    QUEUED(1),
    IN_DOWNLOAD_MANAGER(2),
    VERIFICATION_IN_PROGRESS(3),
    INSTALL_IN_PROGRESS(4),
    INSTALL_SUCCESS(5),
    LAUNCHED(6),
    UNINSTALL(7),
    FAILED(8);

    private final int id;

    ApkDeliveryStatus(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    public static ApkDeliveryStatus fromId(int id) {
        for (ApkDeliveryStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown APK delivery status id " + id);
    }
}
