package com.ironsource.appmanager.offers.database.enums;

/**
 * Status of a direct (APK) offer, stored in the DirectDownload table by its id.
 */
public enum EDirectDownloadStatus {
    PENDING_DOWNLOAD(0),
    DOWNLOAD_IN_PROGRESS(1),
    DOWNLOAD_COMPLETE(2),
    INSTALL_SUCCESS(3),
    LAUNCHED(4),
    FAILED(5),
    UNINSTALL(6);

    private final int mId;

    EDirectDownloadStatus(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * Returns null for an id no status has.
     */
    public static EDirectDownloadStatus fromId(int id) {
        for (EDirectDownloadStatus status : values()) {
            if (status.mId == id) {
                return status;
            }
        }
        return null;
    }
}
