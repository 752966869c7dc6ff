package com.ironsource.appmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.app.StubServerTest;
import com.ironsource.appmanager.postoobe.DefaultPostOOBEFlowHelper;
import com.ironsource.appmanager.postoobe.PostOOBEFlow;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.receivers.NotificationDeletedReceiver;
import com.ironsource.appmanager.receivers.ThirdPartySetupWizardCompleteReceiver;
import com.ironsource.appmanager.services.ShowSetupDeviceNotificationService;
import com.ironsource.appmanager.ui.activities.AppDrawerOOBEActivity;
import com.ironsource.appmanager.ui.activities.DefaultFinishActivity;
import com.ironsource.appmanager.ui.activities.DialogPostOOBEActivity;
import com.ironsource.appmanager.ui.activities.LauncherPostOOBEActivity;
import com.ironsource.appmanager.utils.Prefs;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubserver.StubServer;

/** The post-setup flow's jobs, from their starts, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PostOobeFlowTest extends StubServerTest {

    private Application app;

    @BeforeClass
    public static void serveConfig() {
        server.route("/config", (s, request) -> StubServer.Reply.json(s.dataText("ui/config.json")));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartHost.awaitAdvancingTheClock(StartHost::prepared);
    }

    @Test
    public void primaryFlowFromSetupWizardThroughSelectionInstallAndFinish() throws Exception {
        PostOOBEFlow flow = PostOOBEFlowRegistry.getInstance();
        flow.onLauncherDataReady();
        new ThirdPartySetupWizardCompleteReceiver().onReceive(app, new Intent("com.lge.setup_wizard.AUTORUNON"));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherPostOOBEActivity.class.getName(), launch.getComponent().getClassName());

        final LauncherPostOOBEActivity activity = Robolectric.buildActivity(LauncherPostOOBEActivity.class, launch).setup().get();
        // the intro loads the post-setup feed, then offers to continue
        StartHost.awaitAdvancingTheClock(() -> activity.findViewById(R.id.intro_actionsContainer).getVisibility() == View.VISIBLE);
        assertFalse(server.received("/feeds/post-oobe-feed").isEmpty());
        activity.findViewById(R.id.intro_continueButton).performClick();

        StartHost.awaitAdvancingTheClock(() -> firstTile(activity) != null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.appFeedsContainer_appsFeedsViewPager);
        assertEquals(3, pager.getAdapter().getCount()); // two feeds and the summary
        firstTile(activity).findViewById(R.id.selectableApp_selectedCB).performClick();

        pager.setCurrentItem(2);
        idle();
        View install = activity.findViewById(R.id.appFeedsContainer_installButton);
        assertEquals(View.VISIBLE, install.getVisibility());
        install.performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(DefaultFinishActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent offers = shadowOf(app).getNextStartedService();
        assertNotNull(offers);
        assertTrue(flow.isFlowCompleted());
        assertEquals(1, Prefs.getInstance().getInt("com.ironsource.appmanager.PREF_COMPLETION_REASON", 0));
    }

    @Test
    public void dialogFlowFromTheNotificationTapPostponesWithLater() throws Exception {
        Notification notification = showSetupNotification(new Intent(app, ShowSetupDeviceNotificationService.class));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DialogPostOOBEActivity.class.getName(), tap.getComponent().getClassName());

        final DialogPostOOBEActivity activity = Robolectric.buildActivity(DialogPostOOBEActivity.class, tap).setup().get();
        StartHost.awaitAdvancingTheClock(() -> activity.findViewById(R.id.intro_actionsContainer).getVisibility() == View.VISIBLE);
        activity.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Later
        idle();

        assertTrue(activity.isFinishing());
        assertNotNull(notificationAlarm());
    }

    @Test
    public void postponedAlarmBringsTheNotificationBack() throws Exception {
        PostOOBEFlowRegistry.getInstance().onSecondaryFlowPostponed();
        ShadowAlarmManager.ScheduledAlarm alarm = notificationAlarm();
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 1700000); // secondaryFlowPostponedDelayMills
        assertNull(shadowOf(notifications()).getNotification(1));

        showSetupNotification(shadowOf(alarm.operation).getSavedIntent());
        assertEquals(0L, Prefs.getInstance().getLong("com.ironsource.appmanager.PREF_POSTPONE_ALARM_SCHEDULED_TIME", -1L));
    }

    @Test
    public void skipFromTheSelectionScreenCompletesTheFlow() throws Exception {
        final LauncherPostOOBEActivity activity = startPrimaryFlowAtSelection();
        activity.findViewById(R.id.appFeedsContainer_skipButton).performClick(); // postOOBETopRightAction 2
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(PostOOBEFlowRegistry.getInstance().isFlowCompleted());
        assertEquals(5, Prefs.getInstance().getInt("com.ironsource.appmanager.PREF_COMPLETION_REASON", 0));
    }

    @Test
    public void appDrawerFlowLoadsItsFeedAndShowsIt() throws Exception {
        final AppDrawerOOBEActivity activity = Robolectric.buildActivity(AppDrawerOOBEActivity.class).setup().get();
        StartHost.awaitAdvancingTheClock(() -> activity.findViewById(R.id.intro_actionsContainer).getVisibility() == View.VISIBLE);
        assertFalse(server.received("/feeds/app-drawer-feed").isEmpty());
        activity.findViewById(R.id.intro_continueButton).performClick();
        StartHost.awaitAdvancingTheClock(() -> firstTile(activity) != null);
    }

    @Test
    public void dismissingTheNotificationReschedulesItThenCompletesTheFlow() {
        NotificationDeletedReceiver receiver = new NotificationDeletedReceiver();
        receiver.onReceive(app, new Intent());
        assertFalse(PostOOBEFlowRegistry.getInstance().isFlowCompleted());
        assertNotNull(notificationAlarm()); // secondaryOOBENotificationDisplayIntervalMills later

        receiver.onReceive(app, new Intent()); // secondaryOOBENotificationMaxShows: 2
        assertTrue(PostOOBEFlowRegistry.getInstance().isFlowCompleted());
        assertEquals(9, Prefs.getInstance().getInt("com.ironsource.appmanager.PREF_COMPLETION_REASON", 0));
        assertNull(notificationAlarm());
    }

    @Test
    public void flowStateRules() throws Exception {
        // postponing is persisted, and a fresh launcher creation brings the state back to default
        PostOOBEFlowRegistry.getInstance().onPrimaryFlowPostponed();
        ReflectionHelpers.setStaticField(PostOOBEFlowRegistry.class, "instance", null);
        DefaultPostOOBEFlowHelper restored = (DefaultPostOOBEFlowHelper) PostOOBEFlowRegistry.getInstance();
        assertEquals(20, Prefs.getInstance().getInt("com.ironsource.PREF_POST_OOBE_FLOW_STATE", 0));
        assertFalse(isEnabled(LauncherPostOOBEActivity.class));
        restored.onLauncherRestored(null, false);
        assertEquals(0, Prefs.getInstance().getInt("com.ironsource.PREF_POST_OOBE_FLOW_STATE", -1));

        // the first completion's reason stays; completing disables the flow's screens and receivers
        restored.completeFlow(5);
        restored.completeFlow(1);
        assertEquals(5, Prefs.getInstance().getInt("com.ironsource.appmanager.PREF_COMPLETION_REASON", 0));
        assertFalse(isEnabled(DialogPostOOBEActivity.class));
        assertFalse(isEnabled(DefaultPostOOBEFlowHelper.SecondaryFlowActivationReceiver.class));
        // a completed flow is not postponed any more
        restored.onSecondaryFlowPostponed();
        assertEquals(10, Prefs.getInstance().getInt("com.ironsource.PREF_POST_OOBE_FLOW_STATE", 0));
    }

    @Test
    public void selectionScreenIsRecreatedFromTheStateSavedInTheAppsFiles() throws Exception {
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(startPrimaryFlowAtSelection(), saved);
        assertEquals(app.getFilesDir(), new File(saved.getString("KEY_PRODUCT_FEED_ENGAGEMENT_FILE_NAME")).getParentFile());

        final LauncherPostOOBEActivity recreated = Robolectric.buildActivity(LauncherPostOOBEActivity.class).setup(saved).get();
        StartHost.awaitAdvancingTheClock(() -> firstTile(recreated) != null);
    }

    private LauncherPostOOBEActivity startPrimaryFlowAtSelection() throws Exception {
        PostOOBEFlowRegistry.getInstance().onLauncherDataReady();
        final LauncherPostOOBEActivity activity = Robolectric.buildActivity(LauncherPostOOBEActivity.class).setup().get();
        StartHost.awaitAdvancingTheClock(() -> activity.findViewById(R.id.intro_actionsContainer).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.intro_continueButton).performClick();
        StartHost.awaitAdvancingTheClock(() -> firstTile(activity) != null);
        return activity;
    }

    private Notification showSetupNotification(Intent start) throws Exception {
        Robolectric.buildService(ShowSetupDeviceNotificationService.class, start).create().startCommand(0, 1);
        StartHost.awaitAdvancingTheClock(() -> shadowOf(notifications()).getNotification(1) != null);
        return shadowOf(notifications()).getNotification(1);
    }

    private boolean isEnabled(Class<?> component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /** The alarm that brings the setup notification back (the app's start sets the daily one too), or null. */
    private ShadowAlarmManager.ScheduledAlarm notificationAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(alarm -> ShowSetupDeviceNotificationService.class.getName()
                        .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().orElse(null);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static View firstTile(android.app.Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.appsFeed_appsRV);
        return list == null || list.getChildCount() < 2 ? null : list.getChildAt(1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
