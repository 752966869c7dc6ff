package com.ironsource.aura.sdk;

import com.ironsource.aura.sdk.feature.settings.model.BooleanSetting;

/**
 * Fields of an interface are implicitly public static final.
 */
public interface ConfigItems {

    /**
     * Whether or not to verify APK's with Primary Key
     */
    BooleanSetting VERIFY_APK_WITH_PRIMARY_KEY = new BooleanSetting("verifyApkWithPrimaryKey", true);
}
