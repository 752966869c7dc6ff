package com.ironsource.appmanager.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.app.StubServerTest;
import com.ironsource.appmanager.connectivity.ConnectivityScheduler;
import com.ironsource.appmanager.services.ConnectivityJobService;
import com.ironsource.appmanager.services.PrepareAppService;
import com.ironsource.appmanager.ui.activities.ThirdPartyAppShortcutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app's shortcut and connectivity-retry jobs, each from its start, as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest extends StubServerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartHost.await(StartHost::prepared);
    }

    @Test
    public void thirdPartyShortcutLaunchesItsPackageOrReportsTheMissingLaunchIntent() {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.notes");
        final ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.notes";
        main.activityInfo.name = "com.example.notes.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, main);
        final List<String> analytics = PlayTestSupport.recordAnalytics();

        Robolectric.buildActivity(ThirdPartyAppShortcutActivity.class, shortcut("com.example.notes")).setup();
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        Robolectric.buildActivity(ThirdPartyAppShortcutActivity.class, shortcut("com.example.gone")).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(analytics.contains("reportError failed to launch app"));
    }

    @Test
    public void connectivityJobRerunsPreparationOnceWifiIsBack() {
        ConnectivityScheduler.getInstance().schedule();
        final JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(ConnectivityJobService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

        final ConnectivityJobService service = Robolectric.setupService(ConnectivityJobService.class);
        PlayTestSupport.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        service.onStartJob(null);
        assertNull("not on Wi-Fi: nothing runs", shadowOf(app).getNextStartedService());

        PlayTestSupport.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        assertFalse(service.onStartJob(null));
        assertEquals(PrepareAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private Intent shortcut(String packageName) {
        return new Intent(app, ThirdPartyAppShortcutActivity.class).setAction(Intent.ACTION_MAIN)
                .putExtra("com.ironsource.EXTRA_PACKAGE_NAME", packageName);
    }
}
