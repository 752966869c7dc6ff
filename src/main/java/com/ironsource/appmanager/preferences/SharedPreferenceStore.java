package com.ironsource.appmanager.preferences;

import android.content.Context;

/**
 * A PreferenceStore over a preference file of the caller's choosing.
 */
public class SharedPreferenceStore extends PreferenceStore {

    public SharedPreferenceStore(Context context, String fileName) {
        super(context, fileName);
    }
}
