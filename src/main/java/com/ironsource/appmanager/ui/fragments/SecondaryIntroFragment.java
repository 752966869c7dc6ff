/*
 * Secondary intro step of the post-OOBE flow whose isFinishable reports the back press and asks
 * the user, through a dialog, whether to postpone. Choosing later reports the confirmation, tells
 * the flow registry the secondary flow was postponed and finishes the activity; choosing now only
 * reports and closes the dialog.
 */
package com.ironsource.appmanager.ui.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.ui.fragments.base.PostOobeFragment;

public class SecondaryIntroFragment extends PostOobeFragment {

    public static SecondaryIntroFragment newInstance() {
        return new SecondaryIntroFragment();
    }

    @Override
    public String getKey() {
        return "secondary OOBE intro";
    }

    @Override
    public boolean isFinishable() {
        // The funnel step and dialog impression are reported before the dialog is shown, so they
        // count every back press, including ones later cancelled.
        AnalyticsTracker.FunnelStep step = new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - back pressed - dialog shown").build();
        AnalyticsTracker.getInstance().reportFunnelEvent(step);
        AnalyticsTracker.getInstance().reportUiEvent("postpone dialog", "impression");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.intro_backDialog_title);
        builder.setMessage(R.string.intro_backDialog_message);
        builder.setNegativeButton(R.string.common_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().reportUiEvent("postpone dialog", "cancel");
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.common_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.FunnelStep step = new AnalyticsTracker.FunnelStep.FunnelStepBuilder("oobe - back pressed - dialog confirmed").build();
                AnalyticsTracker.getInstance().reportFunnelEvent(step);
                AnalyticsTracker.getInstance().reportUiEvent("postpone dialog", "postponed");

                postponeOobe();
                dialog.dismiss();
            }
        });
        builder.show();

        // the back press is consumed; the dialog decides whether to leave
        return true;
    }

    /**
     * The registry is told first and the activity is finished after; getActivity is called without
     * a null check, so the fragment must still be attached when the dialog button is pressed.
     */
    private void postponeOobe() {
        PostOOBEFlowRegistry.getInstance().onSecondaryFlowPostponed();
        getActivity().finish();
    }

}
