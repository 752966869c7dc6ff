package com.ironsource.appcloud.analytics;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

/**
 * INTERNAL
 * Container for a session's data.
 * Contains information that is updated only when creating a new session:
 *  - Available Storage.
 * Has all the same data as BaseReportedElement.
 */
class Session extends BaseReportedElement {
    /**
     * Stored as the available storage when the external storage size cannot be read.
     */
    public static final long NO_AVAILABLE_VALUE = -1;

    // Session's timeout in milliseconds.
    private long mSessionTimeoutMs;
    // Device's available storage (in bytes).
    private long mAvailableStorage;

    /**
     * Gson uses this no-argument constructor when CachePrefs restores a cached session, so a
     * restored session keeps its stored timeout and storage instead of probing the device again.
     */
    private Session() {}

    /**
     * INTERNAL
     * Create a new Session Instance.
     *
     * The session's last event time is set to the current time, and the device's available storage
     * (in bytes, {@link #NO_AVAILABLE_VALUE} if it could not be retrieved) is stored.
     *
     * @param sessionTimeoutMs the session's timeout.
     */
    Session(long sessionTimeoutMs) {
        // The timeout is fixed at creation; a later Tracker.setSessionTimeout only affects
        // sessions created afterwards.
        this.mSessionTimeoutMs = sessionTimeoutMs;
        setLastEventSentAt(System.currentTimeMillis());
        this.mAvailableStorage = getDeviceAvailableStorage();
    }

    /**
     * Check if the session is expired, by external event time.
     *
     * @param eventTimeMs the external event's time in ms.
     * @return Whether the session is expired.
     */
    boolean isExpiredAt(long eventTimeMs) {
        // Strictly greater: an event exactly one timeout after the last one still belongs to the
        // session. With the 1,800,000 ms default and a last event at 1,000,000, expiry starts at
        // 2,800,001.
        return eventTimeMs - getLastEventSentAt() > mSessionTimeoutMs;
    }

    /**
     * Check if the session is expired (using the current device's time).
     *
     * @return Whether the session is expired.
     */
    public boolean isExpired() {
        return isExpiredAt(System.currentTimeMillis());
    }

    /**
     * @return The available storage (in bytes).
     */
    public long getAvailableStorage() {
        return mAvailableStorage;
    }

    /**
     * @return The external device's available storage (in bytes).
     */
    @SuppressLint("NewApi")
    private static long getDeviceAvailableStorage() throws IllegalArgumentException {
        long availableSpace = NO_AVAILABLE_VALUE;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (Utils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                // Older APIs only offer int getters, so both are widened before multiplying;
                // 1,000,000 blocks of 4096 bytes is 4,096,000,000, beyond the int range.
                availableSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            } else {
                availableSpace = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
            }
        } catch (Exception e) { // Any failure (e.g. inaccessible external storage) keeps NO_AVAILABLE_VALUE.
            ACALog.error("Failed to get device's available storage", ACALog.Scope.USER);
        }
        return availableSpace;
    }
}
