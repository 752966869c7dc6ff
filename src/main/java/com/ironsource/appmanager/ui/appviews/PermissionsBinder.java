/*
 * Makes the listing's permissions label clickable. Each updateState installs a listener that
 * records a UI event for the app and opens its permissions dialog. Each refresh enlarges the
 * label's touch area by a tolerance dimension. The host fragment supplies the fragment manager and
 * must also implement KeyProvider, because it is cast to one on click.
 */
package com.ironsource.appmanager.ui.appviews;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.analytics.AnalyticsTracker;
import com.ironsource.appmanager.reporting.keys.KeyProvider;
import com.ironsource.appmanager.utils.ViewUtils;
import com.ironsource.appmanager.listing.AppViewCallback;
import com.ironsource.appmanager.ui.fragments.AppPermissionsDialogFragment;

/**
 * Binds the app listing permissions view. Launches a dialog to display the permissions.
 */
public class PermissionsBinder implements AppViewCallback {

    private TextView permissionsView;
    private final Fragment fragment;

    public PermissionsBinder(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        // Needs the view's context, so attachView must run before any refresh.
        float offset = permissionsView.getContext().getResources().getDimension(R.dimen.touchOffsetTolerance);
        ViewUtils.addTouchArea(permissionsView, offset);
    }

    @Override
    public void attachView(View rootView) {
        permissionsView = (TextView) rootView.findViewById(R.id.selectableApp_permissionsTV);
    }

    @Override
    public void updateState(final App app, boolean isSelected, boolean isRefreshing) {
        // bind permissions click listener
        permissionsView.setOnClickListener(new View.OnClickListener() {
            // Everything here is read at tap time. The event uses the bound app's product id, and
            // fragment.getActivity() must be non-null then, so the fragment has to still be
            // attached.
            @Override
            public void onClick(View v) {
                // track the permissions event
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                tracker.reportUiEvent("permissions - clicked", app.getProductId());

                // create and show the permissions dialog
                AppPermissionsDialogFragment.newInstance(app)
                        .showOrReplace(fragment.getActivity().getSupportFragmentManager(), (KeyProvider) fragment);
            }
        });
    }
}
