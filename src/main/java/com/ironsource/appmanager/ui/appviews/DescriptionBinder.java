package com.ironsource.appmanager.ui.appviews;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ironsource.appcloud.oobe.intex.R;
import com.ironsource.apeapi.model.App;
import com.ironsource.appmanager.listing.AppViewCallback;

/**
 * Binds the app listing description.
 */
public class DescriptionBinder implements AppViewCallback {

    private TextView descriptionView;

    public DescriptionBinder() {
    }

    @Override
    public void onRefresh() {
        // nothing needed
    }

    @Override
    public void attachView(View rootView) {
        descriptionView = (TextView) rootView.findViewById(R.id.selectableApp_descriptionTV);
    }

    @Override
    public void updateState(App app, boolean isSelected, boolean isRefreshing) {
        // A null description clears the text view. The text is parsed as HTML, so markup
        // in it is rendered rather than shown literally.
        String description = app.getDescription();
        if (description != null) {
            descriptionView.setText(Html.fromHtml(description));
        } else {
            descriptionView.setText("");
        }
    }
}
