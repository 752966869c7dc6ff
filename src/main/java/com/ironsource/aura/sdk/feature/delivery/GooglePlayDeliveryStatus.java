package com.ironsource.aura.sdk.feature.delivery;

/**
 * Status of a Google Play delivery (PlayDownload table): the store was opened for the app, then it
 * was installed, launched or uninstalled.
 */
public enum GooglePlayDeliveryStatus implements DeliveryStatus {
    REDIRECTED_TO_STORE(1),
    INSTALL_SUCCESS(2),
    LAUNCHED(3),
    UNINSTALL(4);

    private final int id;

    GooglePlayDeliveryStatus(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    public static GooglePlayDeliveryStatus fromId(int id) {
        for (GooglePlayDeliveryStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown Google Play delivery status id " + id);
    }
}
