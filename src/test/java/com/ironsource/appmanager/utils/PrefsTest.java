package com.ironsource.appmanager.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prefs.getInstance, getPreferenceStore, getStore and PreferencesManager are one store. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private static final String POSTPONE_TIME = "com.ironsource.appmanager.PREF_POSTPONE_ALARM_SCHEDULED_TIME";

    @Test
    public void aValueWrittenUnderOneNameIsReadUnderAnother() {
        // the post-OOBE flow schedules through getPreferenceStore, the notification service clears through getInstance
        Prefs.getPreferenceStore().putLong(POSTPONE_TIME, 1234L);
        assertEquals(1234L, Prefs.getInstance().getLong(POSTPONE_TIME, -1L));
        Prefs.getInstance().putLong(POSTPONE_TIME, 0L);
        assertEquals(0L, Prefs.getPreferenceStore().getLong(POSTPONE_TIME, -1L));

        Prefs.getStore().putInt("com.ironsource.appmanager.KEY_CURRENT_INTERVAL_POSITION", 2);
        assertEquals(2, Prefs.getInstance().getInt("com.ironsource.appmanager.KEY_CURRENT_INTERVAL_POSITION", 0));
        PreferencesManager.getInstance().putString("com.ironsource.PREF_SELF_UPDATE_SIGNATURE", "sig");
        assertEquals("sig", Prefs.getStore().getString("com.ironsource.PREF_SELF_UPDATE_SIGNATURE", null));
    }
}
