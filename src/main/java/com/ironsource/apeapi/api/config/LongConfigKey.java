package com.ironsource.apeapi.api.config;

import com.ironsource.apeapi.api.config.key.ConfigKey;

public class LongConfigKey extends ConfigKey<Number> {

    public LongConfigKey(String key, long defaultValue) {
        super(key, defaultValue);
    }
}
