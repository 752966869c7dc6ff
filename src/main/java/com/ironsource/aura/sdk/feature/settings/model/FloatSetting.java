/*
 * Float setting key. The primitive parameter is boxed, so the default is never null.
 */
package com.ironsource.aura.sdk.feature.settings.model;

public class FloatSetting extends BaseSettingItem<Float>{

    public FloatSetting(String key, float defaultValue) {
        super(key, defaultValue);
    }
}
