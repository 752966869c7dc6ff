/*
 * Long setting key. The primitive parameter is boxed, so the default is never null.
 */
package com.ironsource.aura.sdk.feature.settings.model;

public class LongSetting extends BaseSettingItem<Long>{

    public LongSetting(String key, long defaultValue) {
        super(key, defaultValue);
    }
}
