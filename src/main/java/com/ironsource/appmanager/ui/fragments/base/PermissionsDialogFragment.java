/*
 * Permission dialog base whose outcome is reported twice: as a UI analytics event and as an
 * onActivityResult call on the target fragment with the target request code. Back press, through
 * onCancel, and the close action give RESULT_CANCELED; confirming gives RESULT_OK, with the event
 * name telling whether any apps were selected. The dialog must be shown with a target fragment
 * set, as reportResult calls it directly.
 */
package com.ironsource.appmanager.ui.fragments.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.analytics.AnalyticsTracker;

import java.util.List;

/**
 * Base for permission dialogs that report their result to the target fragment.
 */
public abstract class PermissionsDialogFragment extends BaseDialogFragment {

    /**
     * The no-title feature has to be requested before the dialog's content is set, so it is done
     * ahead of the superclass call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // request a window with no title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        reportResult(Activity.RESULT_CANCELED,
                "permissions dialog dismissed", "back pressed");
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void onCloseClicked() {
        reportResult(Activity.RESULT_CANCELED, "permissions dialog dismissed", "x button pressed");
        // dismiss does not call onCancel, so this path reports once; the base class's onDismiss
        // then reports the parent screen view.
        dismiss();
    }
    
    @SuppressWarnings("UnusedDeclaration")
    protected void onPermissionsConfirmed(List<App> selectedApps, List<App> fullAppList) {
        int nSelectedApps = selectedApps.size();
        if (nSelectedApps > 0) {
            // Event info is selected over total, e.g. 3 chosen of 10 apps gives "3/10".
            String eventInfo = nSelectedApps + "/" + fullAppList.size();
            reportResult(Activity.RESULT_OK, "permissions accepted", eventInfo);
        } else {
            reportResult(Activity.RESULT_OK, "permissions finished with no selected apps", null);
        }
        dismiss();
    }

    private void reportResult(int resultCode, String eventName, String eventInfo) {
        AnalyticsTracker.getInstance().reportUiEvent(eventName, eventInfo);
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, null);
    }

}
