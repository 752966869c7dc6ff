package com.ironsource.appmanager.offers.database.enums;

/**
 * Status of a Play Store offer, stored in the PlayDownload table by its id.
 */
public enum EPlayDownloadStatus {
    SHORTCUT_DROPPED(0),
    SHORTCUT_CLICKED(1),
    INSTALL_SUCCESS(2),
    LAUNCHED(3),
    FAILED(4),
    UNINSTALL(5);

    private final int mId;

    EPlayDownloadStatus(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * Returns null for an id no status has.
     */
    public static EPlayDownloadStatus fromId(int id) {
        for (EPlayDownloadStatus status : values()) {
            if (status.mId == id) {
                return status;
            }
        }
        return null;
    }
}
