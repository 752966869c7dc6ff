/*
 * Dialog base that records which screen opened it and reports screen views to analytics over the
 * dialog's life. Callers show it through showWithParent, which puts the parent's key in the
 * arguments before showing. onViewCreated reads that key back and throws if it is absent, so the
 * dialog must not be shown without the parent key. onStart reports the dialog's own key, and
 * onDismiss reports the stored parent key, so analytics see the parent screen again once the
 * dialog closes.
 */
package com.ironsource.appmanager.ui.fragments.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.View;

import com.ironsource.appmanager.reporting.keys.KeyProvider;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.logging.Logger;

public abstract class BaseDialogFragment extends DialogFragment implements KeyProvider {
    
    private String parentScreen;

    /**
     * Adds the parent key to the existing arguments bundle if there is one, so extras already set
     * are kept, and sets the arguments before show so the key is present when onViewCreated runs.
     */
    public void showWithParent(FragmentManager manager, KeyProvider parentScreeen, String tag) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putString("com.ironsource.appmanager.EXTRA_PARENT_SCREEN", parentScreeen.getKey());
        setArguments(arguments);
        show(manager, tag);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Precondition: the dialog was shown through showWithParent, which sets the arguments and
        // the key read here.
        parentScreen = getArguments().getString("com.ironsource.appmanager.EXTRA_PARENT_SCREEN");
        if (parentScreen == null) {
            throw new IllegalStateException("parent screen is null.");
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Logger.logCall();
        // report the parent screen as shown again
        AnalyticsTracker.getInstance().sendScreenView(parentScreen, (SparseArray) null);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // send the screen view to analytics
        AnalyticsTracker.getInstance().sendScreenView(getKey(), (SparseArray) null);
    }
    
}
