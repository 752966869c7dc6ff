/*
 * Shows the app rating with one decimal in the default locale, or hides it when the rating is
 * zero.
 */
package com.ironsource.appmanager.ui.appviews;

import android.view.View;
import android.widget.TextView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.listing.AppViewCallback;

import java.util.Locale;

/**
 * Binds the app listing rating indicator.
 */
public class RatingBinder implements AppViewCallback {

    private TextView ratingView;

    public RatingBinder() {
    }

    @Override
    public void onRefresh() {
        // nothing needed
    }

    @Override
    public void attachView(View rootView) {
        ratingView = (TextView) rootView.findViewById(R.id.selectableApp_RatingTV);
    }

    @Override
    public void updateState(App app, boolean isSelected, boolean isRefreshing) {
        // A zero rating counts as no rating. INVISIBLE keeps the view's space, so the row layout
        // does not shift. For example, 4.0 shows as "4.0", or "4,0" in a German locale.
        if (app.getRating() != 0) {
            ratingView.setVisibility(View.VISIBLE);
            ratingView.setText(String.format(Locale.getDefault(), "%.1f", app.getRating()));
        } else {
            ratingView.setVisibility(View.INVISIBLE);
        }
    }
}
