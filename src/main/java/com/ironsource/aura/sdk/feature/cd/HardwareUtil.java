package com.ironsource.aura.sdk.feature.cd;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.ironsource.aura.sdk.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Class to get hardware info
 */
public class HardwareUtil {

    /**
     * This is returned when the StatFs block counts cannot be read. Callers get -1 instead of an
     * exception.
     */
    public static final long NO_AVAILABLE_VALUE = -1L;

    /**
     * @return total storage of the external (phone) drive in bytes
     */
    @SuppressLint("NewApi")
    public static long getTotalExternalStorage() throws IllegalArgumentException {
        // The StatFs constructor sits outside the try, so its IllegalArgumentException reaches the
        // caller. ClientDescriptor catches that per key.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long totalMemory = NO_AVAILABLE_VALUE;
        try { // if either API is not supported => not able to fetch the number.. no biggie
            // The Long getters exist only from API 18 on. Older devices use the int getters, cast
            // to long before multiplying. For example, 2,000,000 blocks × 4096 bytes =
            // 8,192,000,000, which would overflow int.
            if (Utils.isAtLeastAPIVersion(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                totalMemory = stat.getBlockCountLong() * stat.getBlockSizeLong();
            } else {
                totalMemory = (long) stat.getBlockCount() * stat.getBlockSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalMemory;
    }

    /**
     * @return storage available of the external (phone) drive in bytes
     */
    @SuppressLint("NewApi")
    public static long getAvailableStorage() throws IllegalArgumentException {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long totalMemory = NO_AVAILABLE_VALUE;
        try { // if either API is not supported => not able to fetch the number.. no biggie
            // Same API split and cast as for total storage, here using the available block count.
            if (Utils.isAtLeastAPIVersion(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                totalMemory = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            } else {
                totalMemory = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalMemory;
    }

    /**
     * @return the first line of /proc/meminfo (the total RAM of the system)
     */
    public static String getTotalRAM() {
        RandomAccessFile reader = null;
        String load = "";
        try {
            // A read failure returns "". An empty file returns null, because readLine gives null
            // at end of file.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return load;
    }

    /**
     * @return the last "Hardware" line of /proc/cpuinfo
     */
    public static String getCPUModel() {
        String model = "";
        if (new File("/proc/cpuinfo").exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String row;
                while ((row = reader.readLine()) != null) {
                    // Only the last matching line is kept, as the whole line including its label.
                    // "" is returned if no line matches or the file is missing.
                    if (row.startsWith("Hardware")) {
                        model = row;
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return model;
    }

}
