package com.ironsource.appmanager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ironsource.apeapi.api.APEAPIManager;
import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.analytics.AnalyticsTracker.FunnelStep.FunnelStepBuilder;
import com.ironsource.appmanager.app.AppHelpers;
import com.ironsource.appmanager.logging.Logger;
import com.ironsource.appmanager.oobe.OobeSettings;

/**
 * A utilities class for dialogs (not exhausting list):<br/>
 * - Skip OOBE dialog<br/>
 * - On data usage dialog
 *
 */
public class OobeDialogs {

    /**
     * Will show a dialog to make user aware that he is about to start using his mobile network,
     * unless downloading on the mobile network is already enabled.
     * If on WiFi, it will proceed directly.<br/>
     * In case of 0 feeds provided, there is no need for this dialog either.
     *
     * @param context The context to show the dialog in
     * @param supposedNumOfFeeds The num of feeds required to download
     * @param networkCheckedCallback The runnable that will run when all checks has been performed
     */
    public static void runWithNetworkCheck(Context context, int supposedNumOfFeeds, final Runnable networkCheckedCallback) {
        // The dialog appears only when all three conditions hold: mobile download is off, there is
        // no Wi-Fi, and at least one feed is expected. Otherwise the callback runs immediately on
        // the calling thread.
        if (!APEAPIManager.INSTANCE.getFeeds().getBoolean(OobeSettings.ConfigKeys.APP_DOWNLOAD_ON_MOBILE_NETWORK_ENABLED)
                && !NetworkUtils.isWifiConnected(context) && supposedNumOfFeeds > 0) {
            // The callback then runs only if the user proceeds. Cancelling the dialog never runs
            // it.
            OobeDialogs.showNetworkDialog(context, networkCheckedCallback);
        } else {
            networkCheckedCallback.run();
        }
    }

    /**
     * Shows an alert dialog asking the user to confirm skipping OOBE.<br/>
     * If the user approves, {@link com.ironsource.appmanager.app.AppHelpers.OobeSkipHandler#approveSkip(Activity)}
     * will run
     *
     * @param activity The calling activity
     */
    public static void showSkipDialog(final Activity activity) {
        // track on click
        AnalyticsTracker.getInstance().reportUiEvent("skip - clicked", null);
        // also track in the funnel
        final FunnelStepBuilder funnelCustom = new FunnelStepBuilder("oobe - skip - pressed");
        // Both events are reported as soon as skip is pressed, before the user confirms or
        // cancels.
        AnalyticsTracker.getInstance().reportFunnelEvent(funnelCustom.build());

        // Cancel just closes the dialog. Only the positive button reaches approveSkip.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.intro_skip_confirm_title))
                .setMessage(R.string.intro_skip_confirm_description)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppHelpers.OobeSkipHandler.approveSkip(activity);
                    }
                }).setNegativeButton(R.string.common_cancel, null).show();
    }
    
    /**
     * Show a dialog for mobile network choice for downloading app on mobile network and ask the user if to continue.<br/>
     * If the user accepts, acceptedRunnable will run.<br/>
     * This dialog won't appear if user has wifi connection
     */
    @SuppressWarnings("boxing")
    private static void showNetworkDialog(Context context,final Runnable acceptedRunnable) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.mobileDataDialog_title);

        // Get checkbox layout and check the current state
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, because the dialog provides its own container through
        // setView.
        View dialogLayout = inflater.inflate(R.layout.dialog_message_with_checkbox, null);

        final TextView messageTV = (TextView) dialogLayout.findViewById(R.id.dialog_messageWithCheckbox_messageTV);
        final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.dialog_messageWithCheckbox_CB);
        
        // Set the default value:
        // if the default mobile network download flag is false, the (wifi only) check box should be checked
        checkBox.setChecked(!APEAPIManager.INSTANCE.getFeeds().getBoolean(OobeSettings.ConfigKeys.APPS_DOWNLOAD_OVER_MOBILE_NETWORK_DIALOG_DEFAULT));

        // Set checkbox text and view
        messageTV.setText(context.getString(R.string.mobileDataDialog_message));
        checkBox.setText(context.getString(R.string.mobileDataDialog_checkboxText));

        dialogBuilder.setView(dialogLayout);
        // The checkbox state at the moment of pressing decides both the reported label and the
        // stored flag.
        dialogBuilder.setPositiveButton(R.string.common_proceed,
        		new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Get flag from checkbox
                        boolean dontAllowMobileNetwork = checkBox.isChecked();

                        // Report
                        String checkboxValue = dontAllowMobileNetwork ? "wifi only" : "mobile network";
                        final FunnelStepBuilder funnelCustom = new FunnelStepBuilder("oobe - select network to download apps - accepted");
                        funnelCustom.setLabel(checkboxValue);
                        AnalyticsTracker.getInstance().reportFunnelEvent(funnelCustom.build());

                        // Update download over mobile network flag according to checkbox
                        final boolean enableMobileDownload = !dontAllowMobileNetwork;
                        // Writes the same setting that runWithNetworkCheck reads. Choosing "mobile
                        // network" stops this dialog from appearing again. Choosing "wifi only"
                        // keeps it appearing on later checks while off Wi-Fi.
                        APEAPIManager.INSTANCE.getFeeds().setOverride(OobeSettings.ConfigKeys.APP_DOWNLOAD_ON_MOBILE_NETWORK_ENABLED, enableMobileDownload);

                        // Continue on
                        acceptedRunnable.run();
                    }
                });


        // Back or an outside touch only reports the dismissal. The accepted runnable does not run,
        // so the flow stops here.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                final FunnelStepBuilder funnelCustom = new FunnelStepBuilder("oobe - select network to download apps - dismissed");
                AnalyticsTracker.getInstance().reportFunnelEvent(funnelCustom.build());
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // The impression is reported right after show, whatever the user then chooses.
        final FunnelStepBuilder funnelCustom = new FunnelStepBuilder("oobe - select network to download apps - impression");
        AnalyticsTracker.getInstance().reportFunnelEvent(funnelCustom.build());
    }

    /**
     * Reports to the funnel that OOBE has started
     */
    public static void reportOobeStart() {
        int numOfTimesShown = Prefs.getInstance().getInt("com.ironsource.PREF_NUMBER_OF_TIMES_SHOWN", 0);
        Logger.debug("numOfTimesShown = " + numOfTimesShown);

        SparseArray<String> argMap = new SparseArray<>();
        // The stored count is only read here. This method never increments it.
        argMap.put(10, String.valueOf(numOfTimesShown));

        FunnelStepBuilder funnelBuilder = new FunnelStepBuilder("oobe - start");

        funnelBuilder.setExtras(argMap);
        AnalyticsTracker.getInstance().reportFunnelEvent(funnelBuilder.build());
    }
}
