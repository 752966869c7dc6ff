/*
 * Integer setting key. The primitive parameter is boxed, so the default is never null.
 */
package com.ironsource.aura.sdk.feature.settings.model;

public class IntegerSetting extends BaseSettingItem<Integer>{

    public IntegerSetting(String key, int defaultValue) {
        super(key, defaultValue);
    }
}
