package com.ironsource.appmanager.app;

import com.ironsource.appcloud.oobe.intex.R;

/**
 * What this device supports. deviceSupport tells whether the device is one the app supports by a
 * firmware update (FOTA) rather than as a factory pre-install; the answer is the setting
 * start_device_supported shipped in res.
 */
public abstract class FeatureGate {

    public interface DeviceSupport {
        boolean isDeviceSupported();
    }

    public static final DeviceSupport deviceSupport = new DeviceSupport() {
        @Override
        public boolean isDeviceSupported() {
            return MainApplication.getContext().getResources().getBoolean(R.bool.start_device_supported);
        }
    };
}
