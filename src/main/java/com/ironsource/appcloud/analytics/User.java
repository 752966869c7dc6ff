package com.ironsource.appcloud.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * INTERNAL
 * Container for a user's data.
 * Contains information that is updated only when creating a new user:
 *  - Total Storage.
 *  - Total RAM.
 *  - CPU model.
 * Has all the same data as BaseReportedElement.
 */
class User extends BaseReportedElement {

    /**
     * Stored as total storage when the external storage size cannot be read.
     */
    public static final long NO_AVAILABLE_VALUE = -1;

    /**
     * Read once when the user is built; holds the CachePrefs.getString default when nothing was
     * stored.
     */
    private String mReferrer; // Initial install referrer information

    private String mCarrierProduct;
    private String mCarrierProductVersionName;
    private int mCarrierProductVersionCode;

    private String mLocale; // User's locale

    private String mOS; // Device's operating systems
    private int mOSAPILevel; // Device's operating systems api level
    private String mOSVersion; // Device's operating systems version

    private String mDeviceResolution; // Device's screen resolution.
    private String mManufacturer; // Device's Manufacturer.
    private String mDeviceModel; // Device's model.
    private String mCPU; // Device's CPU information.
    private String mRAM; // Device's RAM information.
    private long mStorage; // Device's Storage information.

    /**
     * Gson uses this constructor when CachePrefs restores a cached user, so no device data is
     * collected on restore; the cached values stay until loadUser compares them with a freshly
     * built User.
     */
    private User() {}

    /**
     * INTERNAL
     * Create a new User Instance.
     * <p>
     * The user is created with the following data:
     * <table>
     *     <tr>
     *         <td><b>Data</b></td>
     *         <td><b>Description</b></td>
     *     </tr>
     *     <tr>
     *         <td>referrer</td>
     *         <td>the install referrer, stored in the preferences under <code>com.ironsource.appcloud.analytics.INSTALL_REFERRER</code></td>
     *     </tr>
     *     <tr>
     *         <td>carrier product</td>
     *         <td>carrier product package name, version name and version code</td>
     *     </tr>
     *     <tr>
     *         <td>locale</td>
     *         <td>User's locale. This is populated with <code>locale.toString()</code></td>
     *     </tr>
     *     <tr>
     *         <td>os</td>
     *         <td>Device's operating system (android), its version and API level</td>
     *     </tr>
     *     <tr>
     *         <td>resolution</td>
     *         <td>Device's screen resolution</td>
     *     </tr>
     *     <tr>
     *         <td>manufacturer / model</td>
     *         <td>Device's manufacturer and model</td>
     *     </tr>
     *     <tr>
     *         <td>cpu</td>
     *         <td>Device's CPU information</td>
     *     </tr>
     *     <tr>
     *         <td>ram</td>
     *         <td>Device's RAM information (the first line of /proc/meminfo)</td>
     *     </tr>
     *     <tr>
     *         <td>storage</td>
     *         <td>Device's total storage (-1 if such information could not be retrieved)</td>
     *     </tr>
     * </table>
     * </p>
     * The product, product version name and product version code of this library are set as external properties.
     */
    User(Context context) {
        // Collects all device data on every construction; loadUser builds one on each tracker
        // start to compare against the cache.
        initUserProperties(context);
    }

    /**
     * INTERNAL
     * Initialize all user properties.
     */
    private void initUserProperties(Context context) {
        mReferrer = CachePrefs.getString(context, "com.ironsource.appcloud.analytics.INSTALL_REFERRER");

        // This library's own product name and version are sent as external properties and take
        // part in equals and hashCode.
        putExternalProperty("pr", "com.ironsource.aura.analytics");
        putExternalProperty("prvn", "1.4.0");
        putExternalProperty("prvc", String.valueOf(140));

        PackageInfo packageInfo = getPackageInfo(context);
        mCarrierProduct = context.getPackageName();
        mCarrierProductVersionName = packageInfo.versionName;
        mCarrierProductVersionCode = packageInfo.versionCode;

        mLocale = context.getResources().getConfiguration().locale.toString();
        mOS = "android";
        mOSVersion = Build.VERSION.RELEASE;
        mOSAPILevel = android.os.Build.VERSION.SDK_INT;

        // Get the device's resolution.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The narrower side always comes first, so rotation does not change the value: 1080×1920
        // portrait and 1920×1080 landscape both give "1080x1920", and equals does not see a
        // change.
        boolean isPortrait = (metrics.heightPixels > metrics.widthPixels);
        if (isPortrait) {
            mDeviceResolution = metrics.widthPixels + "x" + metrics.heightPixels;
        } else {
            mDeviceResolution = metrics.heightPixels + "x" + metrics.widthPixels;
        }

        mManufacturer = Build.MANUFACTURER;
        mDeviceModel = Build.MODEL;
        mCPU = getCPUModel();
        mRAM = getTotalRAM();
        // Total storage is read only here; the session records available storage separately.
        mStorage = getTotalExternalStorage();
    }

    /**
     * @param context the app's context.
     * @return The app's package info, or null if it could not be found.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * Copy values external values provided for the cached user.
     *
     * @param from the user to copy from.
     *
     */
    void copyExternalValuesFromCachedUser(User from) {
        // Custom dimensions and external properties come from the app rather than the device, so
        // they are carried over into the fresh user.
        putCustomDimensions(from.getCustomDimensions());
        putExternalProperties(from.getExternalProperties());
    }

    String getReferrer() {
        return mReferrer;
    }

    private String getUserUid() {
        return getExternalProperty("uuid");
    }

    private String getDeviceUid() {
        return getExternalProperty("udid");
    }

    private String getBrand() {
        return getExternalProperty("b");
    }

    private String getCustomer() {
        return getExternalProperty("c");
    }

    private String getEnvironment() {
        return getExternalProperty("e");
    }

    private String getProduct() {
        return getExternalProperty("pr");
    }


    private String getProductVersionName() {
        return getExternalProperty("prvn");
    }

    private int getProductVersionCode() {
        int productCode = 0;

        try{
            // Integer.parseInt throws NumberFormatException for a null value too, so an absent
            // prvc compares and hashes as 0.
            productCode = Integer.parseInt(getExternalProperty("prvc"));
        }catch (NumberFormatException e){
            // Missing or non-numeric version code: keep 0.
        }

        return productCode;
    }

    String getCarrierProduct() {
        return mCarrierProduct;
    }

    String getCarrierProductVersionName() {
        return mCarrierProductVersionName;
    }

    int getCarrierProductVersionCode() {
        return mCarrierProductVersionCode;
    }

    String getLocale() {
        return mLocale;
    }

    String getOS() {
        return mOS;
    }

    String getOSVersion() {
        return mOSVersion;
    }

    int getOSAPILevel() {
        return mOSAPILevel;
    }

    String getDeviceResolution() {
        return mDeviceResolution;
    }

    String getManufacturer() {
        return mManufacturer;
    }

    String getDeviceModel() {
        return mDeviceModel;
    }

    String getCPU() {
        return mCPU;
    }

    String getRAM() {
        return mRAM;
    }

    long getStorage() {
        return mStorage;
    }

    /**
     * Set the user's uid.
     * Send as part of the user's external properties as <code>uuid</code>.
     *
     * @param uid the user's uid.
     */
    public void setUserUid(String uid) {
        putExternalProperty("uuid", uid);
    }

    /**
     * Set the device's uid.
     * Send as part of the user's external properties as <code>udid</code>.
     *
     * @param uid the device's uid.
     */
    public void setDeviceUid(String uid) {
        putExternalProperty("udid", uid);
    }


    @Override
    public int hashCode() {
        // Sums the same fields equals compares, null counting as 1, so equal users hash equally
        // and field order is irrelevant; any field added to equals must be added here too.
        int hash = 0;
        hash += Utils.hashCodeNullSafe(getUserUid());
        hash += Utils.hashCodeNullSafe(getDeviceUid());
        hash += Utils.hashCodeNullSafe(getBrand());
        hash += Utils.hashCodeNullSafe(getCustomer());
        hash += Utils.hashCodeNullSafe(getEnvironment());
        hash += Utils.hashCodeNullSafe(mDeviceResolution);
        hash += Utils.hashCodeNullSafe(mManufacturer);
        hash += Utils.hashCodeNullSafe(mDeviceModel);
        hash += Utils.hashCodeNullSafe(mCPU);
        hash += Utils.hashCodeNullSafe(mRAM);
        hash += Long.valueOf(mStorage).hashCode();
        hash += Utils.hashCodeNullSafe(mReferrer);
        hash += Utils.hashCodeNullSafe(mCarrierProduct);
        hash += Utils.hashCodeNullSafe(mCarrierProductVersionName);
        hash += mCarrierProductVersionCode;
        hash += Utils.hashCodeNullSafe(getProduct());
        hash += Utils.hashCodeNullSafe(getProductVersionName());
        hash += getProductVersionCode();
        hash += Utils.hashCodeNullSafe(mLocale);
        hash += Utils.hashCodeNullSafe(mOS);
        hash += Utils.hashCodeNullSafe(mOSVersion);
        hash += mOSAPILevel;
        hash += getUtcOffset();
        return hash * 31;
    }

    @Override
    public boolean equals(Object object) {
        // Compares only device, app, locale, UTC offset and the listed external properties. The
        // id, change id, last event time and custom dimensions are not compared, which lets a
        // restored user equal a freshly built one.
        if (object instanceof User) {
            User compared = (User) object;
            return Utils.equalsNullSafe(getDeviceUid(), compared.getDeviceUid())
                    && Utils.equalsNullSafe(getUserUid(), compared.getUserUid())
                    && Utils.equalsNullSafe(getBrand(), compared.getBrand())
                    && Utils.equalsNullSafe(getCustomer(), compared.getCustomer())
                    && Utils.equalsNullSafe(getEnvironment(), compared.getEnvironment())
                    && Utils.equalsNullSafe(mDeviceResolution, compared.mDeviceResolution)
                    && Utils.equalsNullSafe(mManufacturer, compared.mManufacturer)
                    && Utils.equalsNullSafe(mDeviceModel, compared.mDeviceModel)
                    && Utils.equalsNullSafe(mCPU, compared.mCPU)
                    && Utils.equalsNullSafe(mRAM, compared.mRAM)
                    && mStorage == compared.mStorage
                    && Utils.equalsNullSafe(mReferrer, compared.mReferrer)
                    && Utils.equalsNullSafe(mCarrierProduct, compared.mCarrierProduct)
                    && Utils.equalsNullSafe(mCarrierProductVersionName, compared.mCarrierProductVersionName)
                    && mCarrierProductVersionCode == compared.mCarrierProductVersionCode
                    && Utils.equalsNullSafe(getProduct(), compared.getProduct())
                    && Utils.equalsNullSafe(getProductVersionName(), compared.getProductVersionName())
                    && getProductVersionCode() == compared.getProductVersionCode()
                    && Utils.equalsNullSafe(mLocale, compared.mLocale)
                    && Utils.equalsNullSafe(mOS, compared.mOS)
                    && Utils.equalsNullSafe(mOSVersion, compared.mOSVersion)
                    && mOSAPILevel == compared.mOSAPILevel
                    && getUtcOffset() == compared.getUtcOffset();
        }
        return false;
    }

    /**
     * INTERNAL
     * Get total external storage of the user's device.
     *
     * @return The total external storage in bytes.
     */
    @SuppressLint("NewApi")
    private static long getTotalExternalStorage() throws IllegalArgumentException {
        long totalSpace = NO_AVAILABLE_VALUE;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (Utils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                // As for available storage, the int getters are widened before multiplying so
                // large volumes do not overflow.
                totalSpace = stat.getBlockCountLong() * stat.getBlockSizeLong();
            } else {
                totalSpace = ((long) stat.getBlockCount() * (long) stat.getBlockSize());
            }
        } catch (Exception e) { // Any failure (e.g. inaccessible external storage) keeps NO_AVAILABLE_VALUE.
            ACALog.error("Failed to get device's total external storage", ACALog.Scope.USER);
        }
        return totalSpace;
    }

    /**
     * INTERNAL
     * Get the user's total RAM (the "MemTotal" line from /proc/meminfo).
     *
     * @return MemTotal line from /proc/meminfo
     */
    private static String getTotalRAM() {
        // Returned when /proc/meminfo cannot be read. The raw first line is kept unparsed; an
        // empty file gives null, which UserPreparer then leaves out of the report.
        String totalRAM = "Unknown free RAM";
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            totalRAM = reader.readLine();
            reader.close();
        } catch (IOException e) {
            ACALog.error("Failed to get device's total RAM", ACALog.Scope.USER);
        }
        return totalRAM;
    }

    /**
     * INTERNAL
     * Get the device's CPU model (the "Hardware" line from /proc/cpuinfo).
     *
     * @return Hardware line from /proc/cpuinfo
     */
    private static String getCPUModel() {
        // Kept when the file is absent, unreadable or has no line starting with "Hardware"; if
        // several lines match, the last one wins.
        String cpuModel = "Unknown CPU";
        File f = new File("/proc/cpuinfo");

        if (f.exists()) {
            String currentLine = null;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                do {
                    currentLine = reader.readLine();
                    if (currentLine == null) {
                        break;
                    } else if (currentLine.startsWith("Hardware")) {
                        cpuModel = currentLine;
                    }
                } while (true);
                reader.close();
            } catch (IOException e) {
                ACALog.error("Failed to get device's CPU model", ACALog.Scope.USER);
            }
        }
        return cpuModel;
    }


}
