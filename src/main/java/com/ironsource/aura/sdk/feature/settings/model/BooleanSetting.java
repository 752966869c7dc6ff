/*
 * Boolean setting key. The primitive parameter is boxed, so the default is never null.
 */
package com.ironsource.aura.sdk.feature.settings.model;

public class BooleanSetting extends BaseSettingItem<Boolean>{

    public BooleanSetting(String key, boolean defaultValue) {
        super(key, defaultValue);
    }
}
