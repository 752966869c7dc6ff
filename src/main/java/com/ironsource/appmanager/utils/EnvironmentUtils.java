package com.ironsource.appmanager.utils;

public class EnvironmentUtils {

    /**
     * Whether the device meets the environment the app needs. This build sets no requirement.
     */
    public static boolean isSatisfied() {
        return true;
    }
}
