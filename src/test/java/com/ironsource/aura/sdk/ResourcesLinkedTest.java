package com.ironsource.aura.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SDK's layout and views are at the ids its hand-written R fixes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesLinkedTest {

    @Test
    public void sdkLayoutInflatesAtItsFixedIds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.layout.google_play_app_shortcut,
                com.ironsource.appcloud.oobe.intex.R.layout.google_play_app_shortcut);
        View root = LayoutInflater.from(context).inflate(R.layout.google_play_app_shortcut, null);
        assertTrue(root.findViewById(R.id.googlePlayAppShortcut_appIconIV) instanceof NetworkImageView);
        assertNotNull(root.findViewById(R.id.googlePlayAppShortcut_progressBar));
    }
}
