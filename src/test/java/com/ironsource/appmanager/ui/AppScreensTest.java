package com.ironsource.appmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.apeapi.model.App;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.app.StartHost;
import com.ironsource.appmanager.app.StubServerTest;
import com.ironsource.appmanager.object.PermissionGroup;
import com.ironsource.appmanager.oobe.OobeSettings;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.ui.activities.DefaultFinishActivity;
import com.ironsource.appmanager.ui.activities.LauncherPostOOBEActivity;
import com.ironsource.appmanager.ui.activities.URLDisplayActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** App details, permissions and web-page screens, opened from where the flow opens them. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest extends StubServerTest {

    private Application app;

    @BeforeClass
    public static void serveConfig() {
        // the flow's config plus the aggregated permissions step and a terms page on the server
        server.route("/config", (s, request) -> StubServer.Reply.json(s.dataText("ui/config.json").replaceFirst("\\{",
                "{\"aggregatedPermissionsDialogEnabled\": true, \"termsURL\": \"" + s.baseUrl() + "/apeapi/privacy.html\",")));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartHost.awaitAdvancingTheClock(StartHost::prepared);

        // the device's permission table (Robolectric knows no platform permissions)
        addGroup("android.permission-group.LOCATION", "location");
        addGroup("android.permission-group.MICROPHONE", "microphone");
        addPermission("android.permission.ACCESS_COARSE_LOCATION", "approximate location", "android.permission-group.LOCATION");
        addPermission("android.permission.RECORD_AUDIO", "record audio", "android.permission-group.MICROPHONE");
        addPermission("android.permission.INTERNET", "full network access", null);
        addPermission("android.permission.VIBRATE", "control vibration", "android.permission-group.UNKNOWN");
    }

    @Test
    public void appInfoFromATileShowsTheAppAndAddSelectsIt() throws Exception {
        LauncherPostOOBEActivity activity = startSelection();
        // beyond the feed's three preselected apps: the dialog offers to add it
        View tile = tileOf(activity, "com.stubapps.tunebox");
        tile.findViewById(R.id.selectableApp_rootView).performClick();
        idle();
        View dialog = dialogView(activity);
        assertEquals("TuneBox Music", text(dialog, R.id.fragmentAppInfo_appNameTV));
        assertEquals("Music & Audio | Stub Apps", text(dialog, R.id.fragmentAppInfo_categoryAndPublisherTV));
        assertEquals("4.1", text(dialog, R.id.fragmentAppInfo_ratingTV));
        assertEquals(4.1f, ((RatingBar) dialog.findViewById(R.id.fragmentAppInfo_ratingBar)).getRating(), 0.26f);
        assertEquals("50M+", text(dialog, R.id.fragmentAppInfo_installCountTV));
        assertTrue(text(dialog, R.id.fragmentAppInfo_summary).startsWith("Stream radio"));
        assertEquals(2, ((RecyclerView) dialog.findViewById(R.id.fragmentAppInfo_recyclerView)).getAdapter().getItemCount());

        // the privacy link opens the page in the web screen
        dialog.findViewById(R.id.fragmentAppInfo_privacyPolicyTV).performClick();
        Intent privacy = shadowOf(app).getNextStartedActivity();
        URLDisplayActivity page = Robolectric.buildActivity(URLDisplayActivity.class, privacy).setup().get();
        assertEquals(server.baseUrl() + "/apeapi/privacy.html", shadowOf(webView(page)).getLastLoadedUrl());

        View add = dialog.findViewById(R.id.fragmentAppInfo_addButton);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        idle();
        assertNull(openDialog(activity));
        assertTrue(appOf(tileOf(activity, "com.stubapps.tunebox")).getSelected());
    }

    @Test
    public void dialogsShowTheTitleSeparatorOnlyWhenScrolledAndCloseWithX() throws Exception {
        LauncherPostOOBEActivity activity = startSelection();
        tileOf(activity, "com.stubapps.quicknotes").findViewById(R.id.selectableApp_rootView).performClick();
        idle();
        View dialog = dialogView(activity);
        // a preselected app has nothing to add
        assertEquals(View.GONE, dialog.findViewById(R.id.fragmentAppInfo_addButton).getVisibility());
        View separator = dialog.findViewById(R.id.dialog_hiddenTitleSeparatorView);
        assertEquals(View.INVISIBLE, separator.getVisibility());
        View scroll = dialog.findViewById(R.id.dialog_scrollView);
        scroll.scrollTo(0, 10);
        idle();
        assertEquals(View.VISIBLE, separator.getVisibility());
        scroll.scrollTo(0, 0);
        idle();
        assertEquals(View.INVISIBLE, separator.getVisibility());

        dialog.findViewById(R.id.dialog_closeIV).performClick();
        idle();
        assertNull(openDialog(activity));
    }

    @Test
    public void permissionsFromASummaryTileGroupThatAppsPermissions() throws Exception {
        LauncherPostOOBEActivity activity = startSelection();
        showSummary(activity);
        View tile = tileOf(activity.findViewById(R.id.appsSummary_appsRV), "com.stubapps.skycast");
        tile.findViewById(R.id.selectableApp_permissionsTV).performClick();
        idle();
        View dialog = dialogView(activity);
        assertEquals("SkyCast Weather", text(dialog, R.id.permissionsDialog_appNameTV));
        assertEquals(app.getString(R.string.appPermissions_needsAccessTo), text(dialog, R.id.permissionsDialog_descriptionTV));
        assertEquals("Location: Approximate location; Other: Full network access",
                groups((ViewGroup) dialog.findViewById(R.id.permissionsDialog_permissionsContainer)));
        // a group opens on tapping its header
        View rows = dialog.findViewById(R.id.permissionsGroupView_permissionsContainer);
        assertEquals(View.GONE, rows.getVisibility());
        dialog.findViewById(R.id.permissionsGroupView_groupHeaderContainer).performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
    }

    @Test
    public void permissionsShowTheGroupLabelForAGroupWithoutADescription() throws Exception {
        PermissionGroupInfo location = new PermissionGroupInfo();
        location.name = "android.permission-group.LOCATION";
        location.packageName = "android";
        location.nonLocalizedLabel = "location";
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(location);
        LauncherPostOOBEActivity activity = startSelection();
        showSummary(activity);
        tileOf(activity.findViewById(R.id.appsSummary_appsRV), "com.stubapps.skycast")
                .findViewById(R.id.selectableApp_permissionsTV).performClick();
        idle();
        assertEquals("Location: Approximate location; Other: Full network access",
                groups((ViewGroup) dialogView(activity).findViewById(R.id.permissionsDialog_permissionsContainer)));
    }

    @Test
    public void aggregatedPermissionsBeforeInstallCombineTheSelectedAppsAndAcceptInstalls() throws Exception {
        LauncherPostOOBEActivity activity = startSelection();
        ArrayList<App> selected = activity.getPostOobe().getSelectedItems();
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        showSummary(activity);
        activity.findViewById(R.id.appFeedsContainer_installButton).performClick();
        idle();
        View dialog = dialogView(activity);
        // INTERNET, asked by all three, shows once
        assertEquals(3, selected.size());
        assertEquals("Location: Approximate location; Other: Full network access",
                groups((ViewGroup) dialog.findViewById(R.id.aggregatedPermissions_permissionsLinearLayout)));
        assertEquals(app.getString(R.string.aggregatedPermissions_needAccessTo),
                text(dialog, R.id.aggregatedPermissions_requiredPermissionsText));
        assertEquals(selected.size(), ((ViewGroup) dialog.findViewById(R.id.aggregatedPermissions_appIcons)).getChildCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.aggregatedPermissions_numOfIconsMore).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.aggregatedPermissions_explanation).getVisibility());

        dialog.findViewById(R.id.aggregatedPermissions_acceptButton).performClick();
        idle();
        // on mobile data: the mobile-data dialog asks first, its box ticked for Wi-Fi only, then the offers install
        AlertDialog mobileData = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox wifiOnly = (CheckBox) mobileData.findViewById(R.id.dialog_messageWithCheckbox_CB);
        assertTrue(wifiOnly.isChecked() && wifiOnly.getText().toString().contains("Wi-Fi only"));
        mobileData.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(APEAPIManager.INSTANCE.getFeeds().getBoolean(OobeSettings.ConfigKeys.APP_DOWNLOAD_ON_MOBILE_NETWORK_ENABLED));
        assertTrue(activity.isFinishing());
        assertEquals(DefaultFinishActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void termsFromTheIntroOpenInTheWebScreen() throws Exception {
        PostOOBEFlowRegistry.getInstance().onLauncherDataReady();
        LauncherPostOOBEActivity activity = Robolectric.buildActivity(LauncherPostOOBEActivity.class).setup().get();
        StartHost.awaitAdvancingTheClock(() -> activity.findViewById(R.id.intro_actionsContainer).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.intro_termsButton).performClick();

        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(URLDisplayActivity.class.getName(), terms.getComponent().getClassName());
        URLDisplayActivity page = Robolectric.buildActivity(URLDisplayActivity.class, terms).setup().get();
        assertNotNull(page.getSupportActionBar());
        assertEquals(server.baseUrl() + "/apeapi/privacy.html", shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.activityURLDisplay_progressBar).getVisibility());
        // home goes back
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
    }

    @Test
    public void permissionGroupingRules() {
        addPermission("android.permission.ACCESS_FINE_LOCATION", null, "android.permission-group.LOCATION");
        // one app's permissions: grouped in the platform's group order, unknown and group-less ones under
        // "others" last; names the platform doesn't know and permissions without a label skipped
        List<PermissionGroup> groups = PermissionGroup.getPermissionGroups(app, new String[] {
                "android.permission.INTERNET", "android.permission.RECORD_AUDIO", "android.permission.VIBRATE",
                "com.example.NOT_A_PERMISSION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"});
        assertEquals(3, groups.size());
        assertEquals("android.permission-group.LOCATION", groups.get(0).getGroup().name);
        assertEquals(1, groups.get(0).getPermissions().size());
        assertEquals("android.permission-group.MICROPHONE", groups.get(1).getGroup().name);
        assertEquals(app.getString(R.string.commonPermissions_othersLabel),
                groups.get(2).getGroup().loadDescription(app.getPackageManager()).toString());
        assertEquals(2, groups.get(2).getPermissions().size());
        // no permissions: nothing to show
        assertTrue(PermissionGroup.getPermissionGroups(app, null).isEmpty());
        assertTrue(PermissionGroup.getPermissionGroups(app, new String[] {"com.example.NOT_A_PERMISSION"}).isEmpty());
    }

    private LauncherPostOOBEActivity startSelection() throws Exception {
        PostOOBEFlowRegistry.getInstance().onLauncherDataReady();
        final LauncherPostOOBEActivity activity = Robolectric.buildActivity(LauncherPostOOBEActivity.class).setup().get();
        StartHost.awaitAdvancingTheClock(() -> activity.findViewById(R.id.intro_actionsContainer).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.intro_continueButton).performClick();
        StartHost.awaitAdvancingTheClock(() -> tileOf(activity, null) != null);
        return activity;
    }

    private static void showSummary(Activity activity) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.appFeedsContainer_appsFeedsViewPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
    }

    /** The tile showing the app in the pages made so far (any tile for null), found through the tag the adapter puts. */
    private static View tileOf(Activity activity, String productId) {
        return tileOf(activity.findViewById(R.id.appFeedsContainer_appsFeedsViewPager), productId);
    }

    private static View tileOf(View page, String productId) {
        List<View> lists = new ArrayList<>();
        collect(page, lists);
        for (View list : lists) {
            RecyclerView rv = (RecyclerView) list;
            for (int i = 0; i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                App app = appOf(child);
                if (app != null && (productId == null || productId.equals(app.getProductId()))) {
                    return child;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<View> lists) {
        if (view instanceof RecyclerView) {
            lists.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    private static App appOf(View tile) {
        return tile.getTag() instanceof App ? (App) tile.getTag() : null;
    }

    private static DialogFragment openDialog(FragmentActivity activity) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isAdded()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    private static View dialogView(FragmentActivity activity) {
        DialogFragment dialog = openDialog(activity);
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getView();
    }

    /** "Group: Permission, ...; Group: ..." as the group views show them. */
    private static String groups(ViewGroup container) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            View group = container.getChildAt(i);
            shown.append(i == 0 ? "" : "; ").append(text(group, R.id.permissionsGroupView_nameTV)).append(": ");
            ViewGroup rows = (ViewGroup) group.findViewById(R.id.permissionsGroupView_permissionsContainer);
            for (int j = 0; j < rows.getChildCount(); j++) {
                shown.append(j == 0 ? "" : ", ").append(text(rows.getChildAt(j), R.id.groupView_labelTV));
            }
        }
        return shown.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.activityURLDisplay_webView);
    }

    private void addGroup(String name, String description) {
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = name;
        group.packageName = "android";
        group.nonLocalizedDescription = description;
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);
    }

    private void addPermission(String name, String label, String group) {
        PermissionInfo permission = new PermissionInfo();
        permission.name = name;
        permission.packageName = "android";
        permission.nonLocalizedLabel = label;
        permission.group = group;
        shadowOf(app.getPackageManager()).addPermissionInfo(permission);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
