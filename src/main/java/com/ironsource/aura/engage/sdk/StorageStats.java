package com.ironsource.aura.engage.sdk;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.google.gson.annotations.SerializedName;

/**
 * This class defines the storage Stats.
 */
class StorageStats extends CommonPayload {
    /**
     * Internal storage total left.
     */
    @SerializedName("internal_storage_left")
    private long internalStorageLeft;

    /**
     * Total storage of internal memory.
     */
    @SerializedName("total_internal_storage")
    private long totalInternalStorage;

    /**
     * External storage total left.
     */
    @SerializedName("external_storage_left")
    private long externalStorageLeft;

    /**
     * Total storage of external memory.
     */
    @SerializedName("total_external_storage")
    private long totalExternalStorage;

    /**
     * StorageStats constructor.
     *
     * @param context A context.
     */
    StorageStats(Context context) {
        super(context);

        // Only mounted or read-only mounted media are measured. Any other state is reported, and
        // leaves every size at 0 and the payload identifiers unassigned.
        if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
              || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
            ExceptionReporter.reportException(new RuntimeException("Found new Media state " + Environment.getExternalStorageState()));
        } else {
            // Internal figures come from the data directory, external ones from the external storage path.
            StatFs stat = new StatFs(Environment.getDataDirectory().
                                     getPath());

            // Sizes are kept in megabytes
            internalStorageLeft = stat.getAvailableBytes();
            // 1048576 is 1024 * 1024. Integer division truncates, so 5,000,000 bytes becomes 4.
            internalStorageLeft = internalStorageLeft / 1048576L;

            totalInternalStorage = stat.getTotalBytes();
            totalInternalStorage = totalInternalStorage / 1048576L;

            StatFs externalStat = new StatFs(Environment.getExternalStorageDirectory().
                                             getPath());
            externalStorageLeft = externalStat.getAvailableBytes() / 1048576L;
            totalExternalStorage = externalStat.getTotalBytes() / 1048576L;

            apiKey = EngagePreferences.
                     getInstance(context).getApiKey();
            // A stored id that is not a decimal number throws NumberFormatException out of the
            // constructor.
            appPackageId = Long.parseLong(EngagePreferences.
                                          getInstance(context).getAppPackageId());
            deviceId = EngagePreferences.getInstance(
                           context).getDeviceId();
        }
    }

    /**
     * Get External storage left.
     *
     * @return long value of external storage.
     */
    long getExternalStorageLeft() {
        return externalStorageLeft;
    }

    /**
     * Get Internal storage left.
     *
     * @return long value of internal storage.
     */
    long getInternalStorageLeft() {
        return internalStorageLeft;
    }

    /**
     * Checks the necessity of updating server with new storage information.
     *
     * @param context A context.
     * @return True if required, false otherwise.
     */
    boolean readAppPackageId(Context context) {

        //Getting the last reported values
        long lastExternal = EngagePreferences.getInstance(
                                context).getExternalStorageAvailable();
        // Returns true when either area moved by more than its threshold percentage of that area's
        // total since the last report. Example: last 1000, now 800, total 10000 gives 2%, which
        // exceeds a threshold of 1.
        long lastInternal = EngagePreferences.getInstance(
                                context).getInternalStorageAvailable();

        ServerSettings.StorageThresholds storageThresholds = EngagePreferences.getInstance(
                                                                 context).getSettings().
                                                             getFastChangingPropertiesThresholds();

        // Dividing in double means a zero total gives NaN (0/0, compares false) or Infinity
        // (compares true) instead of throwing.
        double externalDiff = (double) Math.abs(lastExternal - externalStorageLeft) /
                              totalExternalStorage * 100;
        double internalDiff = (double) Math.abs(lastInternal - internalStorageLeft) /
                              totalInternalStorage * 100;

        return externalDiff > storageThresholds.getExternalStoragePercents() ||
               internalDiff > storageThresholds.getInternalStoragePercents();
    }
}
